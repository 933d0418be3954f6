package com.velvorix.rdf_psf_lite_compiler;

/**
 * Nothing is overridden, so any change to the parent class changes this layer too.
 */
public class CompileMotorwayJunctionObjectLayer extends CompileEnhanced3DCityModelLayer {
// compiled with the same code as CompileEnhanced3DCityModelLayer
}
