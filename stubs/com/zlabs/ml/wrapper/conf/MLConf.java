package com.zlabs.ml.wrapper.conf;

public class MLConf {
}
