package com.adventnet.netflow.api;

public class APIError {
}
