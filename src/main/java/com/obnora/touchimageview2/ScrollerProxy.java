/*
 * Exposes a paging and grid scroller to JavaScript, with properties for data, current page, scroll
 * duration and grid mode, plus an image getter. Each public accessor calls its handle method
 * directly when already on the UI thread. Otherwise it posts a message to _handler on the main
 * looper and blocks until that message's result is set. The handle methods forward to ScrollerView
 * once createView has built it. Before that they park the value in the _init fields, which
 * createView applies and then resets.
 */
package com.obnora.touchimageview2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.AsyncResult;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.view.TiUIView;

/**
 * The listed names become JavaScript properties backed by the matching set and get methods below,
 * so assigning a property goes through the same thread hop as calling the setter.
 */
@Kroll.proxy(creatableInModule = Touchimageview2Module.class, propertyAccessors = {
         "data", "current", "scrollDuration", "gridMode"
})
public class ScrollerProxy extends TiViewProxy
{
  // Message codes dispatched on msg.what in _handler. They only need to differ from one another.
  private static final int SET_DATA = 7201;
  private static final int SET_CURRENT = 7202;
  private static final int GET_CURRENT = 7203;
  private static final int SET_SCROLL_DURATION = 7204;
  private static final int SET_GRID_MODE = 7205;
  private static final int GET_IMAGE = 7206;

  private ScrollerView _view;
  private Object _initData;
  // -999 is the "nothing pending" marker for position and duration; createView applies a stored
  // value only when it differs from this marker.
  private int _initPosition = -999;
  private int _initScrollDuration = -999;
  // Handed to the ScrollerView constructor rather than applied after it, so the view starts in the
  // right mode.
  private boolean _initGridMode = false;

  public ScrollerProxy()
  {
    super();
    Logger.dbg("ScrollerProxy: ctor");
  }

  @Override
  public TiUIView createView(Activity activity)
  {
    Logger.dbg("ScrollerProxy: create view");
    // Data is applied before position because setPosition range-checks against the adapter's
    // count, which lets a stored position land inside the items just set.
    _view = new ScrollerView(this, activity, _initGridMode);
    _view.getLayoutParams().autoFillsHeight = true;
    _view.getLayoutParams().autoFillsWidth = true;
    if (_initData != null)
    {
      _view.setData(_initData);
      // Each pending value is cleared once applied, so a later createView does not replay it over
      // newer state.
      _initData = null;
    }
    if (_initPosition != -999)
    {
      _view.setPosition(_initPosition);
      _initPosition = -999;
    }
    if (_initScrollDuration != -999)
    {
      _view.setScrollDuration(_initScrollDuration);
      _initScrollDuration = -999;
    }
    return _view;
  }

  @Override
  public void handleCreationDict(KrollDict creationDict)
  {
    // Each key goes through the public setter, so before the view exists the values end up in the
    // _init fields for createView to pick up.
    super.handleCreationDict(creationDict);
    if (creationDict.containsKey("data"))
    {
      setData(creationDict.get("data"));
    }
    if (creationDict.containsKey("current"))
    {
      setCurrent(creationDict.get("current"));
    }
    if (creationDict.containsKey("scrollDuration"))
    {
      setScrollDuration(creationDict.get("scrollDuration"));
    }
    if (creationDict.containsKey("gridMode"))
    {
      setGridMode(creationDict.get("gridMode"));
    }
  }

  @Kroll.setProperty
  @Kroll.method
  public void setData(Object arg)
  {
    if (!TiApplication.isUIThread())
    {
      // The argument travels inside the blocking message's AsyncResult; the caller waits until the
      // SET_DATA case has run on the main thread.
      TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_DATA), arg);
    }
    else
    {
      handleSetData(arg);
    }
  }

  public void handleSetData(Object arg)
  {
    if (_view != null)
    {
      Logger.dbg("ScrollerProxy: setData");
      _view.setData(arg);
    }
    else
    {
      Logger.dbg("ScrollerProxy: setData - set initial data");
      _initData = arg;
    }
  }

  @Kroll.setProperty
  @Kroll.method
  public void setCurrent(Object arg)
  {
    if (!TiApplication.isUIThread())
    {
      TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_CURRENT), arg);
    }
    else
    {
      handleSetCurrent(arg);
    }
  }

  public void handleSetCurrent(Object arg)
  {
    int position = 0;
    try
    {
      // On a conversion failure the method returns before touching either the view or the pending
      // value.
      position = TiConvert.toInt(arg);
    }
    catch (NumberFormatException e)
    {
      Logger.warn("ScrollerProxy: setCurrent - argument must be an integer - " + arg.getClass().getName());
      return;
    }
    if (_view != null)
    {
      Logger.dbg("ScrollerProxy: setCurrent - position: " + position);
      _view.setPosition(position);
    }
    else
    {
      Logger.dbg("ScrollerProxy: setCurrent - initial position: " + position);
      _initPosition = position;
    }
  }

  @Kroll.getProperty
  @Kroll.method
  public int getCurrent()
  {
    if (!TiApplication.isUIThread())
    {
      // Unboxes the Integer that the GET_CURRENT case stores with setResult.
      int position = (Integer) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(GET_CURRENT));
      return position;
    }
    else
    {
      return handleGetCurrent();
    }
  }

  public int handleGetCurrent()
  {
    if (_view != null)
    {
      return _view.getPosition();
    }
    // Without a view this is the pending position, or -999 if none was ever set.
    return _initPosition;
  }

  @Kroll.setProperty
  @Kroll.method
  public void setScrollDuration(Object arg)
  {
    if (!TiApplication.isUIThread())
    {
      TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_SCROLL_DURATION), arg);
    }
    else
    {
      handleSetScrollDuration(arg);
    }
  }

  public void handleSetScrollDuration(Object arg)
  {
    int duration;
    try
    {
      duration = TiConvert.toInt(arg);
    }
    catch (NumberFormatException e)
    {
      Logger.warn("ScrollerProxy: setScrollDuration - argument must be an integer - " + arg.getClass().getName());
      return;
    }
    if (_view != null)
    {
      Logger.dbg("ScrollerProxy: setScrollDuration - duration: " + duration);
      _view.setScrollDuration(duration);
    }
    else
    {
      Logger.dbg("ScrollerProxy: setScrollDuration - initial scroll duration: " + duration);
      _initScrollDuration = duration;
    }
  }

  @Kroll.setProperty
  @Kroll.method
  public void setGridMode(Object arg)
  {
    if (!TiApplication.isUIThread())
    {
      TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(SET_GRID_MODE), arg);
    }
    else
    {
      handleSetGridMode(arg);
    }
  }

  public void handleSetGridMode(Object arg)
  {
    // Any value that cannot be read as a boolean counts as false.
    boolean gridMode = TiConvert.toBoolean(arg, false);
    if (_view != null)
    {
      Logger.dbg("ScrollerProxy: setGridMode - " + gridMode);
      _view.setGridMode(gridMode);
    }
    else
    {
      Logger.dbg("ScrollerProxy: setGridMode - initial mode: " + gridMode);
      _initGridMode = gridMode;
    }
  }

  @Kroll.method
  public TiBlob getImage(Object arg)
  {
    if (!TiApplication.isUIThread())
    {
      return (TiBlob) TiMessenger.sendBlockingMainMessage(_handler.obtainMessage(GET_IMAGE), arg);
    }
    else
    {
      return handleGetImage(arg);
    }
  }

  public TiBlob handleGetImage(Object arg)
  {
    // With no view there are no pages to read, so null is returned whatever the argument.
    if (_view == null)
    {
      return null;
    }
    int position;
    // A null argument means the page the pager is showing now. For example, getImage(null) while
    // page 4 is visible returns the image of item 4.
    if (arg == null)
    {
      position = _view.getPosition();
    }
    else
    {
      try
      {
        position = TiConvert.toInt(arg);
      }
      catch (NumberFormatException e)
      {
        Logger.warn("ScrollerProxy: getImage - argument must be an integer - " + arg.getClass().getName());
        return null;
      }
    }

    Logger.dbg("ScrollerProxy: getImage - position: " + position);
    return _view.getImage(position);
  }

  // The handler is bound to the main messenger's looper, so every case runs on the UI thread.
  // Setting a result on the AsyncResult is what releases the caller blocked in
  // sendBlockingMainMessage.
  private final Handler _handler = new Handler(TiMessenger.getMainMessenger().getLooper(), new Handler.Callback()
  {
    public boolean handleMessage(Message msg)
    {
      AsyncResult result = (AsyncResult) msg.obj;
      // A message without an AsyncResult is logged and reported as handled, and no result is set.
      if (result == null)
      {
        Logger.err("ScrollerProxy: handleMessage - null argument, action=" + msg.what);
        return true;
      }

      switch (msg.what)
      {
        case SET_DATA:
          handleSetData(result.getArg());
          result.setResult(null);
          return true;
        case SET_CURRENT:
          handleSetCurrent(result.getArg());
          result.setResult(null);
          return true;
        case GET_CURRENT:
          result.setResult(handleGetCurrent());
          return true;
        case SET_SCROLL_DURATION:
          handleSetScrollDuration(result.getArg());
          result.setResult(null);
          return true;
        case SET_GRID_MODE:
          handleSetGridMode(result.getArg());
          result.setResult(null);
          return true;
        case GET_IMAGE:
          result.setResult(handleGetImage(result.getArg()));
          return true;
      }
      // Codes not listed here are left unhandled by returning false.
      return false;
    }
  });
}
