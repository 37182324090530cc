package net.protocol.utils;

public class DataView {
}
