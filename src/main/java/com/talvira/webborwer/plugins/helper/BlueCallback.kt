package com.talvira.webborwer.plugins.helper

/** Carries the print request that the page sent. */
class BlueCallback(val map: Map<String, Any>?)
