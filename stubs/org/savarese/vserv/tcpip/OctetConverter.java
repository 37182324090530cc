package org.savarese.vserv.tcpip;

public class OctetConverter {
}
