/*
 * Stand-in for the Aliyun video player SDK: an information event from the player.
 */
package com.aliyun.player.bean;

public class InfoBean {
}
