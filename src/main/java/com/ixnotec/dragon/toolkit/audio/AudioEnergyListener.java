package com.ixnotec.dragon.toolkit.audio;

/**
 * Told the energy level of each chunk of audio that passes.
 */
public interface AudioEnergyListener {
    /**
     * @param energyLevel The level in decibels: 20·log10 of the chunk's RMS, 0 for silence.
     */
    void onEnergyLevelAvaiable(float energyLevel);
}
