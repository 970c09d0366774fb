package com.fentenex.core.model;

/**
 * A captcha challenge posted by DataManager: the image URL to show and the secret to send back
 * with the user's answer.
 */
public class Captcha {

    private String url;
    private String secret;

    public Captcha(String url, String secret) {
        this.url = url;
        this.secret = secret;
    }

    public String getUrl() {
        return url;
    }

    public String getSecret() {
        return secret;
    }
}
