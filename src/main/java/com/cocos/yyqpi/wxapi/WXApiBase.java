/*
 * Declares an empty abstract class with no members.
 */
package com.cocos.yyqpi.wxapi;

public abstract class WXApiBase {
}
