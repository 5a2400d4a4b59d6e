/*
 * Adds nothing to EntryActivity; it only gives the shared handling this class name.
 */
package com.zenrovia.escape.wjmj.wxapi;

public class WXEntryActivity extends EntryActivity {}
