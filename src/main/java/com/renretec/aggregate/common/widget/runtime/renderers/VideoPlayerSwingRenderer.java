/*
 * Swing renderer that shows frames from a video stream in a VideoPanel. start opens a stream for
 * the component's URL, and an image-change listener hands each new frame and an FPS label to the
 * panel on the Swing event thread. stop, or a URL change while a stream exists, unhooks the old
 * stream before any new one is made. Stream problems go through an exception reporter: notes are
 * logged, and failures and errors are raised as exception events on the component context.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WVideoPlayer;
import com.renretec.aggregate.common.widget.context.WVideoPlayerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.VideoPanel;
import com.renretec.aggregate.common.widget.videostream.ExceptionReporter;
import com.renretec.aggregate.common.widget.videostream.ImageChangeEvent;
import com.renretec.aggregate.common.widget.videostream.ImageChangeListener;
import com.renretec.aggregate.common.widget.videostream.VideoStream;

import java.awt.Color;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class VideoPlayerSwingRenderer extends DefaultSwingComponentRenderer<WVideoPlayer, WVideoPlayerContext, VideoPanel, SwingRendererSupport>
{
	private static final Logger LOG = Log.WIDGETS;

	private VideoPanel render;
	private VideoStream vs = null;
	private ExceptionReporter reporter = null;

	public VideoPlayerSwingRenderer(WVideoPlayerContext vpc, AbstractSwingWidgetEngine engine)
	{
		super(vpc, engine);
		reporter = new ExceptionReporter()
		{
			@Override
			public void reportNote(String s)
			{
				LOG.warn("Report note:" + s);
			}

			@Override
			public void reportFailure(String s)
			{
				getComponentContext().fireExceptionEvent(Res.get().getString("errVideoStream"), new Exception(s));
			}

			// The error text is read here so the panel's status can be set later on the event
			// thread.
			@Override
			public void reportError(Throwable t)
			{
				if (render != null)
				{
					final String str = t.getMessage();
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							render.setStatus(str);
						}
					});
				}

				getComponentContext().fireExceptionEvent(Res.get().getString("errVideoStream") + ": " + t.getMessage(), new Exception(t));
			}
		};
	}

	@Override
	public VideoPanel createRender()
	{
		render = new VideoPanel();
		render.setStatus(getComponentName());
		render.setScaled(getComponent().isScaleVideo());
		render.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		return render;
	}

	@Override
	public void componentPropertyChanged(String property)
	{
		if ("url".equals(property))
		{
			// A URL change restarts the stream only if one is already running, so before start
			// nothing is opened.
			if (vs != null)
			{
				createNewVideoStream(getComponent().getUrl());
			}
		}
		else if ("scaleVideo".equals(property))
		{
			if (render != null)
			{
				render.setScaled(getComponent().isScaleVideo());
			}
		}
		else
		{
			super.componentPropertyChanged(property);
		}
	}

	@Override
	public void start()
	{
		super.start();
		// The border and the component-name status set in createRender are swapped for a loading
		// message once playback starts.
		if (render != null)
		{
			render.setBorder(null);
			render.setStatus(Cres.get().getString("wLoading"));
		}
		createNewVideoStream(getComponent().getUrl());
	}

	@Override
	public void stop()
	{
		super.stop();
		unhook();
	}

	private void unhook()
	{
		if (vs != null)
		{
			vs.unhook();
			vs = null;
		}
	}

	private void createNewVideoStream(String sUrl)
	{
		// Only one stream exists at a time: the old one is unhooked and the field cleared before a
		// new one is made.
		unhook();
		try
		{
			// The component's video mode number is used as an index into the enum's declared
			// order.
			WVideoPlayerContext.VIDEO_PLAYER_MODE mode = WVideoPlayerContext.VIDEO_PLAYER_MODE.values()[getComponent().getVideoMode().intValue()];
			vs = new VideoStream(new URL(sUrl), "", null, 10, getComponent().getRefreshRate(), reporter, mode, getComponent().getUsername(), getComponent().getPassword());
		}
		catch (MalformedURLException ex)
		{
			getComponentContext().fireExceptionEvent(Res.get().getString("errInvalidVideoURL") + ": " + ex.getMessage(), ex);
			render.setStatus(Res.get().getString("errInvalidVideoURL"));
		}
		// After a malformed URL the field is still null, so no listener is added and nothing
		// starts.
		if (vs != null)
		{
			vs.addImageChangeListener(new ImageChangeListener()
			{
				@Override
				public void imageChanged(ImageChangeEvent ie)
				{
					LOG.debug(getComponent().getName() + ": Image changed");
					final java.awt.Image image = vs.getCurrent();

					// The pattern keeps at most one decimal place, e.g. 12.34 becomes "12.3".
					MessageFormat mf = new MessageFormat("{0,number,#.#}");
					Object[] obj =
					{
						vs.getFPS()
					};
					final String fps = Cres.get().getString("wFPS") + ": " + mf.format(obj);
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							// The frame and label are read on the stream's callback thread, but
							// the panel is only changed on the event thread. Frames are dropped if
							// there is no image or no panel yet.
							if (image != null && render != null)
							{
								render.clearStatus();
								render.setImage(image);
								if (getComponent().isShowStatus())
								{
									render.setFPS(fps, Color.white);
								}
							}
						}

					});
				}

			});
			vs.start();
		}
	}
}
