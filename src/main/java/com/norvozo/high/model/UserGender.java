/*
 * Each gender carries a fixed integer code: male is 1 and female is 2.
 */
package com.norvozo.high.model;

/**
 * 性别，index 作为 sex 参数发送给服务器
 */
public enum UserGender {

    UserGenderMale(1),
    UserGenderFemale(2);

    private final int index;

    UserGender(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
