/*
 * Declares a distinct FileProvider subclass that inherits all behaviour unchanged.
 */
package com.solrinix.solrinix;

import androidx.core.content.FileProvider;

public class FillrRNCWebViewFileProvider extends FileProvider {
}
