/*
 * Plain data holder for one update prompt and its download target.
 */
package com.zallario;

public class AppUpdateBean {

    public String title;
    public String desc;
    public String url;
    public int is_force;
    public String fileName;
}
