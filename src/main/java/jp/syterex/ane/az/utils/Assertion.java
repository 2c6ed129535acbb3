/*
 * Throws a RuntimeException with the message Assertion Failed whenever a checked condition is
 * false.
 */
package jp.syterex.ane.az.utils;

/**
 * アサーション
 */
public final class Assertion {

    /**
     * 式が偽の場合にRuntimeExceptionを投げるアサート機能
     * @param exp チェックする式
     */
    public static void asserts(boolean exp) {
        if (!exp) {
            throw new RuntimeException("Assertion Failed");
        }
    }
}
