package com.me.opstor.common.metadata.device;

public class Component {
}
