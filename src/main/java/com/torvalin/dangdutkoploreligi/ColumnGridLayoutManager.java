/*
 * In landscape, a grid layout manager swaps the requested span count for the one whose columns
 * come closest to the width they would have if the whole screen were split into that many columns.
 * The count is recomputed on attach; if the view has no width yet, a one-shot layout listener
 * recomputes once it has one. The view is held weakly and cleared on detach.
 */
package com.torvalin.dangdutkoploreligi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Removes itself on its first callback, so it runs once per registration, then applies a
	 * freshly computed count.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout()
		{
			// removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions use the
			// deprecated name.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

			layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}

	protected WeakReference<RecyclerView> recyclerView;

	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);

		recyclerView = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Returns fallbackValue when no view is attached, the view has no width yet, or the screen is
	 * not in landscape.
	 */
	protected final int computeSpanCount(int fallbackValue)
	{
		int result = fallbackValue;

		RecyclerView parent = recyclerView.get();

		if(parent == null)
		{
			result = fallbackValue;
		}
		else
		{
			int parentWidth = parent.getWidth();

			if(parentWidth == 0)
			{
				// Not laid out yet; recompute once the width is known
				parent.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(parent));

				result = fallbackValue;
			}
			else
			{
				Context context = parent.getContext();

				if(ScreenUtils.isLandscape(context))
				{
					// With a 1920 px screen, fallback 3 and a 1600 px view, the target is 640.
					// Three spans give 533 (delta 107) and four give 400 (delta 240, worse), so
					// the search stops and keeps 3.
					int columnWidth = ScreenUtils.getScreenWidth(context) / fallbackValue;

					int bestSpanCount = 0;

					int bestDelta = Integer.MAX_VALUE;

					int prevDelta = Integer.MAX_VALUE;

					// Tries at most nine counts upward from fallbackValue and stops once the gap
					// grows, since the column width only shrinks as the count rises.
					for(int spanCount = fallbackValue, maxSpanCount = spanCount + 9; spanCount < maxSpanCount; spanCount++)
					{
						int currDelta = Math.abs((parentWidth / spanCount) - columnWidth);

						if(currDelta < bestDelta)
						{
							bestDelta = currDelta;

							bestSpanCount = spanCount;
						}
						else if(currDelta > prevDelta)
						{
							break;
						}

						prevDelta = currDelta;
					}

					result = (bestSpanCount == 0) ? fallbackValue : bestSpanCount;
				}
				else
				{
					result = fallbackValue;
				}
			}
		}

		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		// A weak reference does not keep the view alive.
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);

		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);

		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		// Remembered so that later recomputations start from the count last applied.
		this.spanCount = spanCount;
	}
}
