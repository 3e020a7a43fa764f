/*
 * A callback with no arguments and no result; the tests pass lambdas.
 */
package lnw.lnwshoplib.interfaces;

public interface BasicCall {
    void CallBack();
}
