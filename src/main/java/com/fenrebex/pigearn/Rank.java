/*
 * Holds one leaderboard row's name, money text and image path. Values are set and read through
 * plain accessors, with no checks or defaults.
 */
package com.fenrebex.pigearn;

/**
 * One leaderboard row. money carries the "元" suffix.
 */
public class Rank {
    private String name;
    private String money;
    private String imgPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}
