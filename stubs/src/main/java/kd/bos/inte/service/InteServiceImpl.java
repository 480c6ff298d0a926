/*
 * Stand-in for the host's InteServiceImpl.
 */
package kd.bos.inte.service;

/**
 * InteServiceImpl
 */
public class InteServiceImpl {
}
