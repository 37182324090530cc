package com.adventnet.wifi.mediation.exception;

public class InvalidInputsException extends Exception {
}
