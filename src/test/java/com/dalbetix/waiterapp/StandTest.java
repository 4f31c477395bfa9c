package com.dalbetix.waiterapp;

import org.junit.After;
import org.junit.Before;

import backend.Backend;

/** A test against the stand-in back end: started before each test (Stand.start) and stopped after. */
public abstract class StandTest {
    protected Backend backend;

    @Before
    public void startStand() throws Exception {
        backend = Stand.start();
    }

    @After
    public void stopStand() {
        backend.stop();
    }
}
