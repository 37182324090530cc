package com.theorem.radius3.dictionary;

public class DefaultDictionary {
}
