/*
 * Subclass of the AndroidX FileProvider whose content URIs installApp hands to the installer.
 */
package com.zallario;

import androidx.core.content.FileProvider;

public class UploadFileProvider extends FileProvider {
}
