package com.me.opstor.integration.service;

public class OpStorSnapshotService {
}
