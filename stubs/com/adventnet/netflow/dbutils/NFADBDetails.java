package com.adventnet.netflow.dbutils;

public class NFADBDetails {
}
