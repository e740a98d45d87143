/*
 * Merges the result, progress and message views into one pay screen contract.
 */
package com.melvaren.app.view.pay;

public interface PayView extends PayResultView, ProgressView, MessageView {

}
