package com.theorem.radius3;

public class AttributeList {
}
