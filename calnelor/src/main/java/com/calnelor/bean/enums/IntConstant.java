/*
 * Plain int constants named after their values, shared by implementing or importing the interface.
 */
package com.calnelor.bean.enums;

/**
 * Shared int constants, named by value.
 */
public interface IntConstant {

    int ONE = 1;

    int FIVE = 5;

    int ELEVEN = 11;

    int THIRTY = 30;

    int SIXTY = 60;

    int HUNDRED = 100;

    int HUNDRED_TWENTY = 120;

    int THREE_HUNDRED = 300;

    int FIVE_THOUSAND = 5000;
}
