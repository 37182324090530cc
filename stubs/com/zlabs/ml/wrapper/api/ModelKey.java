package com.zlabs.ml.wrapper.api;

public class ModelKey {
}
