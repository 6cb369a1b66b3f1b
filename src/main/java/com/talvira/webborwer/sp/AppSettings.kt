package com.talvira.webborwer.sp

object AppSettings {

    var oldCode by Preference.settings("uniqueCode", 0)
    var isShowConsole by Preference.settings("isShowConsole", false)
    var url by Preference.settings("url", "http://192.168.0.103:8080")

    // stored under a version string as key
    var isFirstLauch by Preference.settings("1.18.1", true)

}
