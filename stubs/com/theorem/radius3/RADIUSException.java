package com.theorem.radius3;

public class RADIUSException extends Exception {
}
