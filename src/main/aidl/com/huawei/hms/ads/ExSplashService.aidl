package com.huawei.hms.ads;

interface ExSplashService {
    void enableUserInfo(boolean enable);
}
