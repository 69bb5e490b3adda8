/*
 * Email and password body that one useLogin overload posts to sign_in.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

/**
 * FileName: LoginParam
 */
public class LoginParam {

    @SerializedName(value = "email")
    public String email;
    @SerializedName(value = "password")
    public String password;

}
