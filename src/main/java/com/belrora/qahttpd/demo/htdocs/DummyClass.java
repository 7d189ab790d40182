package com.belrora.qahttpd.demo.htdocs;

/**
 * This class is an empty dummy class.
 */
public class DummyClass {
}
