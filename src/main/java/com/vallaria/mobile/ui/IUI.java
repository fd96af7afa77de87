package com.vallaria.mobile.ui;

import com.vallaria.mobile.IState;

/**
 * The base (non-generic) interface of our different UI implementations to be
 * passed to an IApplication state to be set as our UI implementation.
 * 
 */
public interface IUI extends IState {

}
