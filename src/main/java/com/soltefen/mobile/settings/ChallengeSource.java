package com.soltefen.mobile.settings;

/**
 * Gives the challenge value sent with each request to the report server.
 */
public interface ChallengeSource {

    String getChallengeKey();
}
