/*
 * Inherits all behavior of the support-library FileProvider and adds nothing.
 */
package com.daldevex.fit.genericfileprovider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
