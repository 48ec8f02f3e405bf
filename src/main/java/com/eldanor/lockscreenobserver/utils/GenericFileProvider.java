package com.eldanor.lockscreenobserver.utils;

import android.support.v4.content.FileProvider;

/**
 * The app's FileProvider for shared pictures; its authority is this class' name.
 */
public class GenericFileProvider extends FileProvider {
}
