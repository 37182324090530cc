package com.adventnet.netflow.credential;

public class NFACredentialThreadLocal {
}
