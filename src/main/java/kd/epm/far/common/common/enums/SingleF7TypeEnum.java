package kd.epm.far.common.common.enums;

/**
 * Kinds of single F7 controls a form registers by field key. The forms of this module register
 * none, so no kind is declared.
 */
public enum SingleF7TypeEnum {
}
