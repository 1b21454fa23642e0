package com.motorola.assist.engine.loader;

/**
 * Generic DataLoader contract. Implemented by all data loader classes
 */

public abstract class DataLoader {

    /**
     * Loads data from specified location to the database
     */
    abstract public void load();


}
