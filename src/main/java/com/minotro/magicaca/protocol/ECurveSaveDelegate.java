/*
 * One callback submitting a curve's name and content strings.
 */
package com.minotro.magicaca.protocol;

public interface ECurveSaveDelegate {

    void onCurveSaveSubmit(String name, String content);
}
