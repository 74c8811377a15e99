package com.jalvedex.base;

/**
 * Base of the screens that live on the socket channel (friends, chat).
 */
public class PotpActivity extends TitleActivity {
}
