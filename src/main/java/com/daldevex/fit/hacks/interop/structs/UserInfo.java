/*
 * Empty class that carries no fields or behaviour.
 */
package com.daldevex.fit.hacks.interop.structs;

public class UserInfo {
}
