package com.theorem.radius3;

public class RADIUSClient {
}
