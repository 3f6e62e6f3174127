package com.daldaro.smartaccess.requests;

public interface IRefreshTokenReturn {
    void onTokenRefreshComplete(String status);
}
