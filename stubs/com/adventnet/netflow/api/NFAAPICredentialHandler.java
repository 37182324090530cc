package com.adventnet.netflow.api;

public class NFAAPICredentialHandler {
}
