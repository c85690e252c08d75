/*
 * Abstract class with no members, so a subclass inherits only what Object provides.
 */
package com.alvario.easyview.recyclerview;

public abstract class BaseItemHelper {
}
