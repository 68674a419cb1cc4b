/*
 * Gives the head link of each of four processor chains: pre, start, end and post.
 */
package com.soltefen.mobile.capture3;

public interface HandlerChain {

    ChainLink getPreChain();

    ChainLink getStartChain();

    ChainLink getEndChain();

    ChainLink getPostChain();

}
