package jp.zenvanex.omotenashi.plain;

// Empty placeholder R class for this module.
public final class R { private R() {} }
