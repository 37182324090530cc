package com.zlabs.ml.wrapper.api.algorithm;

public class Algorithm {
}
