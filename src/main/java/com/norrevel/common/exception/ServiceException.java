package com.norrevel.common.exception;

/**
 * Thrown by services when a request can't be carried out.
 */
public class ServiceException extends Exception {
}
