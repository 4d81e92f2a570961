package com.selvilia.app;

/** The object that MainActivity registers as "android" in each WebView; the pages call no member of it yet. */
public class JsBridge {
}
