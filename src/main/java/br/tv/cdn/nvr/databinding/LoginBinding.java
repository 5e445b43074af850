/*
 * Empty abstract ViewBinding; getRoot() is its sole inherited, unimplemented method.
 */
package br.tv.cdn.nvr.databinding;

import androidx.viewbinding.ViewBinding;

public abstract class LoginBinding implements ViewBinding {
}
