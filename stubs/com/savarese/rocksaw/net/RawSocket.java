package com.savarese.rocksaw.net;

public class RawSocket {
}
