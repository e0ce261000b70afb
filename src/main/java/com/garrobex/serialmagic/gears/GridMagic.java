/*
 * A spreadsheet-like Android view that draws a grid of text cells and lets the user edit one cell
 * at a time in a popup EditText. GridMagic owns an inner Table, which is a list of Row objects,
 * and each Row is a list of ShapeCell drawables. Column widths, autosize flags and row heights
 * live in three static lists that Table, Row.Reposition and ShapeCell.onDraw all read by index, so
 * they must stay in step with the table's row and column counts. A touch-down records raw screen
 * coordinates, and a later onClick or selectRow turns them into a cell using the parent's scroll
 * offset and the static title height, then scrolls the parent to show it. onClick also opens an
 * editor whose dismissal writes the text back and resizes the grid. Row 0 and column 0 are fixed
 * header cells holding column titles and row numbers.
 */
package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;

public class GridMagic extends View {

    private Paint m_BoundsPaint;
    /**
     * Subtracted from raw touch Y when finding a cell, and added back when placing the editor
     * popup; with the default 0 the raw screen Y is used as is.
     */
    public static int m_iTitleHeight = 0;

    private int m_iHeight;
    private int m_iWidth;
    private int m_iColNum = 3;
    private int m_iRowNum = 2;
    private Table m_Table;
    private int m_iLeft;
    private int m_iTop;

    /**
     * -1 marks "no touch recorded yet"; onClick and selectRow return early on it. Values are raw
     * screen coordinates from onTouchEvent.
     */
    private float m_LastHitPointX = -1;
    private float m_LastHitPointY = -1;

    /**
     * The dismiss listener reads these fields when it fires, not values captured when the popup
     * opened, so it writes to whatever cell they hold at that moment.
     */
    private int m_iEditRow = -1;
    private int m_iEditCol = -1;
    private int m_displayWidth, m_displayHeight;

    /**
     * Static and indexed by column or row number, so they are shared by every GridMagic. Table's
     * constructor appends to them instead of resetting them, which is why clearGrid empties them
     * first.
     */
    public static final ArrayList<Integer> m_arColWidth = new ArrayList<Integer>();
    public static final ArrayList<Boolean> m_arColAutosize = new ArrayList<Boolean>();
    public static final ArrayList<Integer> m_arRowHeight = new ArrayList<Integer>();

    /**
     * Assigned only by the three-argument constructor; onClick and selectRow use it to get the
     * window manager.
     */
    private Context cntxt = null; 
    private String m_strCurrentListname = "";
    
    /**
     * While this popup is showing, onClick returns at once, so only one cell is edited at a time.
     */
    PopupWindow pw = null;
    private EditText et = null;
    /**
     * Must be assigned from outside before onClick runs, because onClick calls it without a null
     * check.
     */
    public InputMethodManager iMgr = null;
    public SerialMagicGears mainApp = null;
    
    public String getCurrentListname() {
		return m_strCurrentListname;
	}

	public class myPopupWindow extends PopupWindow{
	
		public myPopupWindow(Context context) {
			super(context);
		}
		
    }

	/**
	 * Leaves m_Table null; onMeasure checks for that, but the other methods need initGridMagic to
	 * have run. The display size read here is later used for the minimum width and for scrolling
	 * cells into view.
	 */
	public GridMagic(Context context) {
        super(context);        
        
        m_iLeft = 1;
        m_iTop = 1;
        m_iWidth = 200;
        m_iHeight = 400;
        
        measure(m_iWidth, m_iHeight);
       
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);        
        Display display = wm.getDefaultDisplay();        
        m_displayWidth = display.getWidth();
        m_displayHeight = display.getHeight();
    }

    /**
     * Builds the table, then autosizes column 0 so the row-number column fits its labels. cntxt is
     * set after initGridMagic, which does not use it.
     */
    public GridMagic(Context context, int rows, int columns) {
        this(context);        
        m_iRowNum = rows;
        m_iColNum = columns;

        initGridMagic(m_iRowNum, m_iColNum);
        this.setColumnAutosize(0);
        cntxt = context;
    }

    /**
     * The table is built from the fields m_iRowNum and m_iColNum, while numbering and minimum
     * width use the parameters, so callers pass the same values. The minimum width is at least the
     * screen width plus a margin: three 75 px columns on a 480 px display give 10 + 3 + max(225,
     * 480) = 493.
     */
    public void initGridMagic(int rows, int columns) {

        m_Table = new Table(m_iRowNum, m_iColNum);
        m_Table.Reposition(m_iLeft,m_iTop);
        m_Table.SetParent(this);

        m_BoundsPaint = new Paint();      
        m_BoundsPaint.setAntiAlias(true);
        m_BoundsPaint.setColor(Color.BLACK);
        m_BoundsPaint.setStyle(Paint.Style.STROKE);
        m_BoundsPaint.setStrokeWidth(2);

        // Columns start with autosize off, so these labels do not change column widths. The loop's
        // last pass, i == rows, lies outside the table and setItem ignores it.
        setText(0, 0, "N");
        for (int i = 1; i < rows + 1; i++)
            m_Table.setItem(i, 0, Integer.toString(i));

        this.setMinimumHeight(2 + m_Table.GetTableHeight());
        this.setMinimumWidth(10 + columns + Math.max(m_Table.GetTableWidth(), m_displayWidth));
    }

    public void addRow() {
        
    	// The new row is numbered with the current row count, which is the index it will have, so
    	// its label matches its position.
    	Row newRow = new Row(m_Table.GetRowNumber(), m_Table.GetColumnNumber());        
        newRow.get(0).setText(Integer.toString(m_Table.GetRowNumber()));
        m_Table.AddRow(newRow);
        
        m_Table.setItem(m_Table.GetRowNumber(), 0, Integer.toString(m_Table.GetRowNumber()));

        // The minimum height fills the screen below a title bar of this height. The parent is then
        // scrolled past the table's new bottom so the added row is visible; it must be a View for
        // the cast.
        final int titleHeight = 77; 
        measure(m_iWidth, m_displayHeight - titleHeight);
        this.setMinimumWidth(10 + m_Table.GetColumnNumber() + Math.max(m_Table.GetTableWidth(), m_displayWidth));
        this.setMinimumHeight(m_displayHeight - titleHeight);
        invalidate();
        ((View)super.getParent()).scrollTo(0, m_Table.GetTableHeight() + 100);
    }

    /**
     * The counts and static lists are reset before initGridMagic because Table's constructor
     * appends to the lists; without this, widths and heights from the old grid would stay in front
     * of the new ones. The new grid has one row (the header) and two columns.
     */
    public void clearGrid() {

        m_Table.clear();
        m_Table.m_iColumnCnt = 0;
        m_Table.m_iRowCnt = 0;
        m_arRowHeight.clear();
        m_arColWidth.clear();
        m_arColAutosize.clear();

        m_iRowNum = 1;
        m_iColNum = 2;
        m_strCurrentListname = "";

        measure(m_iWidth, m_iHeight);
        initGridMagic(m_iRowNum, m_iColNum);
        this.setColumnAutosize(0);
    }

    /**
     * Table.DeleteRow renumbers the rows after the removed one and lays them out again; this
     * method then updates size and redraws.
     */
    public void deleteRow(int row) {
        
    	m_Table.DeleteRow(row);

        final int titleHeight = 77; 
        measure(m_iWidth, m_displayHeight - titleHeight);
        this.setMinimumWidth(10 + m_Table.GetColumnNumber() + Math.max(m_Table.GetTableWidth(), m_displayWidth));
        this.setMinimumHeight(m_displayHeight - titleHeight);

        this.invalidate();
    }

    /**
     * Returns the first row at index 1 or higher whose text in the column equals findStr exactly,
     * or -1.
     */
    public int findText(String findStr, int col){

        return m_Table.findText(findStr,col);
    }

    public int getColCount(){
        return m_Table.GetColumnNumber();
    }
    
    public int getRowCount() {
        return m_Table.GetRowNumber();
    }
    
    /**
     * Returns 0 for rows past the end of the height list instead of throwing.
     */
    public int getRowHeight(int row) {
        if (row >= m_arRowHeight.size())
            return 0;

        return m_arRowHeight.get(row);
    }

    /**
     * Top edge of the row's column-0 cell in view coordinates, or 0 past the end of the height
     * list.
     */
    public int getRowPos(int row) {
        if (row >= m_arRowHeight.size())
            return 0;
        return m_Table.getItemRect(row, 0).top;
    }

    public int getScreenHeight() {
        return m_displayHeight;
    }

    public String getText(int row, int col) {
        return m_Table.getItem(row, col);
    }

    /**
     * This is the line height from the text paint's font metrics, not the font size given to
     * setTextSize.
     */
    public int getTextSize() {
    	Logger.gLogger.putt("getTextSize: %d\n",ShapeCell.getTextSize());
    	return ShapeCell.getTextSize();    	
    }

    /**
     * Only changes the shared paints; widths and heights keep their old values until updateGrid
     * recomputes them.
     */
    public void setTextSize(int iTextSize) {
    	Logger.gLogger.putt("setTextSize: %d\n",iTextSize);
    	ShapeCell.setTextSize(iTextSize);
    }

    /**
     * Expects view coordinates. Misses fall back to row 0 and column 0, so a point outside the
     * grid returns the corner header cell's rect.
     */
    protected Rect getItemByCoord(float x, float y) {
    	
        int row = m_Table.getRowByCoord(y);
        int col = m_Table.getColumnByCoord(x);

        Rect ret = m_Table.getItemRect(row, col);
        
        return ret;
    }
    
    /**
     * Does not override View.OnClickListener; the owner must call it after a touch. It returns
     * true on every path.
     */
    public boolean onClick(View view)
    {        
    	if(pw!=null && pw.isShowing())
    		return true;
   	
        if(m_LastHitPointX ==-1 || m_LastHitPointY ==-1)
        	return true; 
        
        et = new EditText(getContext());
        
        View parent = (View)super.getParent();        
        int iOffsetX = parent.getScrollX();
        int iOffsetY = parent.getScrollY();
        
        // Raw screen Y becomes grid Y by adding the parent's scroll and removing the title height:
        // raw 300, scroll 120 and title 50 give 370. getRowByCoord returns 0 on a miss, so taps
        // below the last row count as the header.
        m_iEditRow = m_Table.getRowByCoord(m_LastHitPointY + iOffsetY - m_iTitleHeight);
        m_iEditCol = m_Table.getColumnByCoord(m_LastHitPointX + iOffsetX);

        // Header cells are not editable, and misses map to index 0 as well, so both end here.
        if(m_iEditRow==0 || m_iEditCol ==0) 
        	return true;

        Rect rect = m_Table.getItemRect(m_iEditRow, m_iEditCol);

        int iDeltaX = 0;
        int iDeltaY = 0;

        // Scrolls just enough to bring the cell edge on screen: display width 480, scrollX 100 and
        // cell right 620 give 1 + (620 - 580) = 41 px.
        if(rect.right > iOffsetX + m_displayWidth) {
            iDeltaX = 1 + (rect.right - (iOffsetX + m_displayWidth));
        }
        else
        if(rect.left < iOffsetX) {
            iDeltaX = rect.left - iOffsetX;
        }

        if(rect.bottom > iOffsetY + m_displayHeight) {
            iDeltaY = 1 + (rect.bottom - (iOffsetY + m_displayHeight));
        }
        else
        if(rect.top < iOffsetY) {
            iDeltaY = rect.top - iOffsetY;
        }
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        final WindowManager wm =(WindowManager)cntxt.getSystemService(Context.WINDOW_SERVICE);       
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int keyboardHeight = 240;
        
        // Tap Y is compared with a keyboard assumed to cover the bottom 240 px. With a height of
        // 800 and a tap at 700, the overlap 700 - 560 = 140 is added to the vertical scroll.
        if( m_LastHitPointY > (height - keyboardHeight)) {   // is keyboard overlapping?
        
            iDeltaY += (m_LastHitPointY - (height - keyboardHeight));
        }

        // Highlights the row's number cell and the column's header cell until the dismiss listener
        // clears them.
        m_Table.SetItemFocused(m_iEditRow,m_iEditCol,true);
        parent.scrollBy(iDeltaX, iDeltaY);
        
        et.setText(m_Table.getItem(m_iEditRow, m_iEditCol));

        // Tapping inside the editor closes it, and closing saves the text through the dismiss
        // listener.
        et.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				pw.dismiss();
			}
        });
        
        et.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	if(keyCode==KeyEvent.KEYCODE_MENU) {
            		pw.dismiss();
            		return true;
            	}
            	return false;
            }
        });

        // One pixel larger than the cell in each direction so the editor covers the cell's border.
        // Passing true makes the popup focusable so it can take keyboard input.
        pw = new PopupWindow(et, rect.width()+1,rect.height()+1 ,true);
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setFocusable(true);
        
        // A touch outside the popup dismisses it, which also saves the text.
        pw.setOutsideTouchable(true);
        pw.setContentView(et);
        // Lets the popup work together with the soft keyboard instead of being hidden behind it.
        pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        pw.setSoftInputMode(255);
        
        ColorDrawable cd = new ColorDrawable(0xFF00FF00);
        pw.setBackgroundDrawable(cd);                
				
        // The popup is placed over the cell in window coordinates. These are the cell position
        // minus the scroll offset read before scrollBy, plus the title height, minus the scroll
        // just applied.
        pw.showAtLocation(view, Gravity.LEFT|Gravity.TOP, rect.left - iOffsetX - iDeltaX, rect.top - iOffsetY + m_iTitleHeight - iDeltaY );
        
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);

        et.setBackgroundResource(R.drawable.edit);        
        // Starts each word with a capital letter.
        et.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        et.setTextSize(15);
        
        iMgr.showSoftInput(et, InputMethodManager.SHOW_FORCED);
        iMgr.showSoftInputFromInputMethod(et.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED);
        iMgr.toggleSoftInput(0,0);
        
        // Enter closes the editor and so commits the text. Returning false lets the EditText still
        // handle the key.
        et.setOnKeyListener(new OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	Logger.gLogger.putt("OnKey: %d\n",keyCode);
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    Logger.gLogger.putt("ENTER pressed\n");
                    pw.dismiss();
                } 
                return false;
            }
        });
        
        // Every way of closing the editor ends here, and this is the only place the edited text is
        // stored. setItem may widen an autosized column, so the minimum width is recomputed
        // afterwards; m_parent is this same view, set through SetParent.
        pw.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss() {				
				m_Table.SetItemFocused(m_iEditRow, m_iEditCol, false);
				Logger.gLogger.putt("onDismiss. old table width: %d\n",m_Table.GetTableWidth());
	            String newText = et.getText().toString();
	            m_Table.setItem(m_iEditRow, m_iEditCol, newText);	            
	            Logger.gLogger.putt("onDismiss. new table width: %d\n",m_Table.GetTableWidth());
	            GridMagic.this.setMinimumWidth(10 + m_Table.GetColumnNumber() + Math.max(m_Table.GetTableWidth(), m_displayWidth));
	         	invalidate();
	         	m_Table.m_parent.invalidate();		         	
			}        	
        });        
        return true;
    }
    
    /**
     * Table.SetColumnNumber resizes the static lists and every row; Reposition then gives the new
     * cells their places.
     */
    public void setColCount(int colCount) {
        m_Table.SetColumnNumber(colCount);
        m_Table.Reposition(m_iLeft, m_iTop);
        this.setMinimumWidth(10 + colCount + Math.max(m_Table.GetTableWidth(), m_displayWidth));        
        invalidate();
    }

    /**
     * Recomputes the width from the column's current text and relays out all rows.
     */
    public void setColumnAutosize(int column) {
        m_Table.setColumnAutosize(column);
        m_Table.Reposition(m_iLeft, m_iTop);
    }

    public void setColumnsAutosize(Boolean isAuoSize) {
        m_Table.setColumnsAutosize(isAuoSize);
        m_Table.Reposition(m_iLeft, m_iTop);
    }

    public void setBackColor(int color) {
        
    }
   
    public void setForeColor(int color) {
        
        invalidate();
    }

    /**
     * New rows are not positioned here; they keep default bounds until something calls Reposition.
     */
    public void setRowCount(int rows) {
        m_Table.SetRowNumber(rows);
        super.invalidate();
    }

    /**
     * Sets the minimum height to the screen height less the 77 px title, unlike initGridMagic,
     * which uses the table height.
     */
    public void setText(int row, int col, String strText) {

        m_Table.setItem(row, col, strText);
        this.setMinimumHeight(m_displayHeight - 77);
        this.setMinimumWidth(10 + m_Table.GetColumnNumber() + Math.max(m_Table.GetTableWidth(), m_displayWidth));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {    	
        super.onDraw(canvas);
        
        m_Table.Draw(canvas);
    }

    /**
     * When a table exists, the measure specs are ignored and the view takes the table size plus 2
     * px for the outer border.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (m_Table != null) {
            int w = m_Table.GetTableWidth();
            int h = m_Table.GetTableHeight();
            setMeasuredDimension(2 + w, 2 + h);
        }
    }

    /**
     * Run after setTextSize so column widths and row heights match the new paints.
     */
    public void updateGrid()
    {
        m_Table.updateTable();        
        invalidate();
        m_Table.m_parent.invalidate();
    }
    
    /**
     * Works like onClick but for a whole row: it scrolls column 1 into view and sets the row's
     * highlight to selFlag. It returns the row index, or -1 with no recorded touch or on the
     * header or a miss. Column 1's rect is used, so the grid needs at least two columns.
     */
    public int selectRow(boolean selFlag){
    	int result = -1;
    	if(m_LastHitPointX ==-1 || m_LastHitPointY ==-1)
            return result;
    	
    	View parent = (View)super.getParent();
    	int iOffsetX = parent.getScrollX();
     	int iOffsetY = parent.getScrollY();

     	m_iEditRow = m_Table.getRowByCoord(m_LastHitPointY + iOffsetY - m_iTitleHeight);
     	
     	if(m_iEditRow==0 ) return result;
     	
     	Rect rect = m_Table.getItemRect(m_iEditRow, 1); 

     	int iDeltaX = 0;
     	int iDeltaY = 0;

     	if(rect.right > iOffsetX + m_displayWidth) {
     		iDeltaX = 1 + (rect.right - (iOffsetX + m_displayWidth));
     	}
     	else
     		if(rect.left < iOffsetX) {
     			iDeltaX = rect.left - iOffsetX;
     		}

     	if(rect.bottom > iOffsetY + m_displayHeight) {
     		iDeltaY = 1 + (rect.bottom - (iOffsetY + m_displayHeight));
     	}
     	else
     		if(rect.top < iOffsetY) {
     			iDeltaY = rect.top - iOffsetY;
     		}
     	
     	DisplayMetrics displaymetrics = new DisplayMetrics();
     	final WindowManager wm =(WindowManager)cntxt.getSystemService(Context.WINDOW_SERVICE);       
     	wm.getDefaultDisplay().getMetrics(displaymetrics);
     	int height = displaymetrics.heightPixels;
     	int keyboardHeight = 240;

     	if( m_LastHitPointY > (height - keyboardHeight)) {   // is keyboard overlapping?         
     		iDeltaY += (m_LastHitPointY - (height - keyboardHeight));
     	}

     	// Column -1 applies the flag to every cell in the row, including the number cell.
     	m_Table.SetItemFocused(m_iEditRow,-1,selFlag);     	
     	parent.scrollBy(iDeltaX, iDeltaY);
     	invalidate();
     	result = m_iEditRow;   
    	return result;
    }
    
    /**
     * Stores the position only on ACTION_DOWN. getRawX and getRawY are screen coordinates, which
     * is why the title height and parent scroll are applied later.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
    	
    	switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            m_LastHitPointX = event.getRawX();
            m_LastHitPointY = event.getRawY();
        }        
        return result;
    }

    /**
     * A row of cells whose index 0 is the fixed row-number cell. m_iRow indexes m_arRowHeight for
     * layout and must equal the row's position in the table.
     */
    public class Row extends ArrayList<ShapeCell> {
        
    	private static final long serialVersionUID = 1L;    	

        protected int m_iLeft = 0;
        protected int m_iTop = 0;
        private int m_iRow = 0;

        public Row(int rowPos) {

        	super();
            m_iRow = rowPos;
            
            ShapeCell cellRow = new ShapeCell(m_iRow, 0, new RectShape());
            cellRow.setFixed(true); // set first column always to be fixed
            add(cellRow);
        }

        public Row(int rowPos, int colNum) {

        	super();
            m_iRow = rowPos;

            ShapeCell cellRow = new ShapeCell(m_iRow, 0, new RectShape());
            cellRow.setFixed(true); // set first column always to be fixed
            add(cellRow);

            for (int i = 1; i < colNum; i++)
                add(new ShapeCell(m_iRow, i, new RectShape()));
        }

        /**
         * Used for the header row: Table passes true, so every cell in it is fixed and drawn with
         * the header style.
         */
        public Row(int rowPos, int colNum, Boolean fixed) {

        	super();
            m_iRow = rowPos;

            ShapeCell cellRow = new ShapeCell(m_iRow, 0x00, new RectShape());
            cellRow.setFixed(true);
            add(cellRow);

            for (int i = 1; i < colNum; i++) {
                ShapeCell cellColumn = new ShapeCell(m_iRow, i, new RectShape());
                cellColumn.setFixed(fixed);
                add(cellColumn);
            }
        }

        /**
         * The new cell's column index is the current size, so it takes the next column number.
         */
        public void AddItem() {
            add(new ShapeCell(m_iRow, this.size(), new RectShape()));
        }

        /**
         * Needs a width entry for every cell and a height entry for m_iRow, or the list lookups
         * throw. With left 1 and widths 40, 75, 75 the cells start at x = 1, 41 and 116.
         */
        public void Reposition(int left, int top)
        {
            int size = this.size();
            int curLeft = 0;

            // lay out the cells of this row from left to right
            m_iLeft = left;
            m_iTop = top;

            ShapeCell cell = this.get(0);
            cell.setRect(m_iLeft, top, m_arColWidth.get(0), m_arRowHeight.get(m_iRow));
            curLeft = (m_iLeft + m_arColWidth.get(0));

            for (int j = 1; j < size; j++) {
                cell = this.get(j);
                cell.setRect(curLeft, top, m_arColWidth.get(j), m_arRowHeight.get(m_iRow));
                curLeft += m_arColWidth.get(j);
            }
        }

        /**
         * Appends cells or drops them from the end; when the sizes are equal both loops run zero
         * times.
         */
        public void SetColumnNumber(int colNum) {

            int itemsToAdd = colNum - this.size();

            if (itemsToAdd > 0) {

                for (int i = 0; i < itemsToAdd; i++)
                    AddItem();
            }
            else {
                itemsToAdd = Math.abs(itemsToAdd);

                for (int i = 0; i < itemsToAdd; i++)
                    this.remove(this.size() - 1);
            }
        }

        public void SetFixed(Boolean fixed) {

            ShapeCell cell;
            int size = this.size();

            for (int i = 0; i < size; i++) {
                cell = this.get(i);
                cell.setFixed(fixed);
            }
        }

        public int getTop() {

            return m_iTop;
        }

        public void draw(@SuppressWarnings("hiding") Canvas canvas) {
        	
                int size = this.size();

                for (int j = 0; j < size; j++) {
                    ShapeCell cell = this.get(j);
                    cell.draw(canvas);
                }
        }
    }

    /**
     * A list of rows whose counters m_iRowCnt and m_iColumnCnt, not size(), bound most loops; they
     * must match the list and the lengths of the static lists. Calls to Reposition(m_iLeft,
     * m_iTop) in here use GridMagic's fields, since Table declares none.
     */
    public class Table extends ArrayList<Row> {
        
    	private static final long serialVersionUID = 1L;

        /**
         * Set to the owning GridMagic by SetParent and invalidated after edits.
         */
        public View m_parent = null;
        private int m_iRowCnt = 0;
        private int m_iColumnCnt = 0;

        /**
         * For rows 2 and columns 3 this appends three widths, builds the header row and one
         * numbered row, then appends two heights. Heights come last because getTextSize reads a
         * static paint that only a ShapeCell constructor creates.
         */
        public Table(int rows, int columns) {
        	
        	super();
            int arraySize = 0;

            arraySize = rows - 1;

            m_iRowCnt = rows;
            m_iColumnCnt = columns;

            // initialize widths for each column
            for (int i = 0; i < columns; i++){
                m_arColWidth.add(ShapeCell.DEFAULT_WIDTH);
                m_arColAutosize.add(false);
            }
            
            Row row = new Row(0, columns, true);            
            add(row);

            for (int rowPos = 0; rowPos < arraySize; rowPos++) {
                add(new Row(rowPos + 1, columns));               
            }
            
            for (int rowPos = 0; rowPos < rows; rowPos++){
            	   m_arRowHeight.add(ShapeCell.getTextSize());
            }
        }

        /**
         * The new cell bounds start at the right edge of the last header cell and are
         * DEFAULT_WIDTH wide. Each row gets one new cell at index m_iColumnCnt with those bounds
         * until Reposition places it.
         */
        public void AddColumn() {

        	m_arColWidth.add(ShapeCell.DEFAULT_WIDTH);
        	m_arColAutosize.add(true);

            ShapeCell cell = (get(0).get(m_iColumnCnt - 1));
            Rect rect = new Rect(cell.getBounds());

            rect.left = rect.right;
            rect.right = rect.left + ShapeCell.DEFAULT_WIDTH;

            for (int i = 0; i < m_iRowCnt; i++) {

                Row row = get(i);
                row.AddItem();
                cell = row.get(m_iColumnCnt);
                cell.setBounds(rect);
            }

            m_iColumnCnt++;
        }

        public void AddRow() {
        	
        	Row row = new Row(GetRowNumber(),GetColumnNumber());
            AddRow(row);
        }

        /**
         * Appends the row's height first. If rows exist, each new cell is placed directly under
         * the matching cell of the last row: a bottom of 60 with text size 20 gives 60 to 80.
         */
        public void AddRow(Row row) {

            m_arRowHeight.add(ShapeCell.getTextSize());

            if (m_iRowCnt > 0) {
                
            	Row lastRow = get(m_iRowCnt - 1);

                for (int i = 0; i < m_iColumnCnt; i++) {
                    ShapeCell cell = (lastRow.get(i));
                    Rect rect = new Rect(cell.getBounds());

                    rect.top = rect.bottom;
                    rect.bottom = rect.top + ShapeCell.getTextSize();

                    cell = row.get(i);
                    cell.setBounds(rect);
                }
            }

            add(row);

            m_iRowCnt++;
        }

        /**
         * After removal the following rows move up one place, so their m_iRow, each cell's
         * m_iRowPos and the label in column 0 are reset to the new index. Deleting row 2 of 5
         * turns old rows 3 and 4 into rows 2 and 3 labelled "2" and "3".
         */
        public void DeleteRow(int row) {
            
        	get(row).clear();
            remove(row);
            m_arRowHeight.remove(row);
            m_iRowCnt--;

            for (int i = row; i < m_iRowCnt; i++) {
                get(i).m_iRow = i;

                for (int j = 0; j < m_iColumnCnt; j++) {
                    get(i).get(j).m_iRowPos = i;
                }
                ShapeCell cell = (get(i).get(0));
                cell.setText(String.valueOf(i));
            }

            Reposition(m_iLeft,m_iTop);
        }

        public void Draw(Canvas canvas) {
            int size = size();

            for (int i = 0; i < size; i++) {
                Row r = get(i);
                r.draw(canvas);
            }
        }
        public int GetColumnNumber() {
            return m_iColumnCnt;
        }

        public int GetRowNumber() {
            return m_iRowCnt;
        }

        /**
         * Sum of the first m_iRowCnt entries of the height list.
         */
        public int GetTableHeight() {

            int height = 0;
            for (int i = 0; i < m_iRowCnt; i++)
                height += m_arRowHeight.get(i);


            return height;
        }

        /**
         * 0 when the table has no rows, otherwise the sum of the first m_iColumnCnt widths.
         */
        public int GetTableWidth() {
            int width = 0;
            int size = size();

            if (size > 0) {
                for (int i = 0; i < m_iColumnCnt; i++)
                    width += m_arColWidth.get(i);
            }

            return width;
        }

        /**
         * Stacks the rows from the top down, each starting where the previous one ended by its
         * height in m_arRowHeight.
         */
        public void Reposition(int left, int top) {
            int curTop = top;

            for (int i = 0; i < m_iRowCnt; i++) {
                Row r = get(i);
                r.Reposition(left, curTop);
                curTop += m_arRowHeight.get(i);
            }
        }

        /**
         * Compares against the width list's length rather than m_iColumnCnt and returns when they
         * are equal. The header row is fixed again afterwards because cells added by AddItem start
         * unfixed.
         */
        public void SetColumnNumber(int colNum) {

            int itemsToAdd = colNum - m_arColWidth.size();

            if (itemsToAdd == 0)
                return;

            if (itemsToAdd > 0) {
                for (int i = 0; i < itemsToAdd; i++){
                    m_arColWidth.add(ShapeCell.DEFAULT_WIDTH);
                    m_arColAutosize.add(true);
                }
            }
            else {
                itemsToAdd = Math.abs(itemsToAdd);

                int size = m_arColWidth.size();

                for (int i = 0; i < itemsToAdd; i++){
                    m_arColWidth.remove(size - 1);
                    m_arColAutosize.remove(size - 1);
                    size--;
                }
            }

            // go through all rows and apply columns changes
            for (int i = 0; i < m_iRowCnt; i++) {
                Row r = get(i);
                r.SetColumnNumber(colNum);
            }

            get(0).SetFixed(true);
            m_iColumnCnt = colNum;
        }

        /**
         * First resizes the height list to rowNum, then adds rows or drops them from the end with
         * removeRange, which ArrayList subclasses can call.
         */
        public void SetRowNumber(int rowNum) {
            int itemsToAdd = rowNum - m_arRowHeight.size();

            if (itemsToAdd > 0){
                for (int i = 0; i < itemsToAdd; i++)
                    m_arRowHeight.add(ShapeCell.getTextSize());
            }
            else {

                itemsToAdd = Math.abs(itemsToAdd);                
                int size = m_arRowHeight.size();

                for (int i = 0; i < itemsToAdd; i++){
                    m_arRowHeight.remove(size - 1);
                    size--;
                }
            }

            if (m_iRowCnt < rowNum) {

                int rowsToAdd = rowNum - m_iRowCnt;

                for (int i = 0; i < rowsToAdd; i++) {

                    // Rows added here take the next row numbers and all columns; their heights
                    // were appended above.
                    Row r = new Row(m_iRowCnt + i, m_iColumnCnt);
                    add(r);
                }
            }
            else
            if (m_iRowCnt > rowNum) {

                removeRange(rowNum, m_iRowCnt);
            }

            m_iRowCnt = rowNum;
        }

        public void SetFixedRows(int rowNum) {

            // TODO: implementation
        }

        /**
         * Always sets the row's number cell. Column -1 also sets every other cell in that row; any
         * other column sets the header row's cell for that column, so one edit highlights its row
         * label and column title.
         */
        public void SetItemFocused(int row, int column, boolean flag) {

            if (row < this.size()) {
                ShapeCell cell = get(row).get(0);
                cell.setFocused(flag);

                if (column == -1){
                	for (int i = 1; i < m_iColumnCnt; i++) {
                		get(row).get(i).setFocused(flag);
                	}
                }
                else
                if (column < get(0).size()) {
                    get(0).get(column).setFocused(flag);
                }
            }
        }

        public void SetParent(View parent) {
            m_parent = parent;
        }
        
        /**
         * Starts at row 1 so header titles never match; compares exact content and returns the
         * first match.
         */
        public int findText(String findStr, int col) {
        	
        	int rowsTotal = m_iRowCnt;
        	
        	for (int i = 1; i < rowsTotal; i++)
        		if(findStr.contentEquals(get(i).get(col).getText()))
        			return i;
        	
        	return -1;        	
        }
        
        /**
         * Searches the header row's bounds, left edge inclusive and right edge exclusive. A miss
         * returns 0, the same as column 0, so callers treat 0 as "not an editable column".
         */
        public int getColumnByCoord(float x) {

            if (this.size() > 0) {

                Row row = get(0);

                for (int i = 0; i < m_iColumnCnt; i++) {

                    ShapeCell cell = row.get(i);
                    Rect rect = cell.getBounds();

                    if (rect.left <= x && x < rect.right)
                        return i;
                }
            }

            return 0;
        }

        /**
         * Uses each cell's own measurement, so the header cell is measured with the larger header
         * paint.
         */
        protected int getColumnMaxTextWidth(int column) {

        	int currentMax = 0;
            int rowsNum = m_iRowCnt;

            for (int i = 0; i < rowsNum; i++) {

                ShapeCell cell = get(i).get(column);
                currentMax = Math.max(currentMax, cell.getTextWidth());
            }

            return currentMax;
        }

        public String getItem(int row, int column) {

            String ret = "";

            if (row >= 0 && row < m_iRowCnt && column >= 0 && column < m_iColumnCnt) {
                ShapeCell cell = get(row).get(column);
                ret = cell.getText();
            }

            return ret;
        }

        /**
         * Returns the cell's own bounds Rect, or null when the row or column is out of range.
         */
        public Rect getItemRect(int row, int column) {

            Rect ret = null;

            if (row >= 0 && row < m_iRowCnt && column >= 0 && column < m_iColumnCnt) {
                ShapeCell cell = get(row).get(column);
                ret = cell.getBounds();
            }

            return ret;
        }

        /**
         * Checks the column-0 cell of each row with top inclusive and bottom exclusive; a miss
         * returns 0.
         */
        public int getRowByCoord(float y) {

            for (int i = 0; i < m_iRowCnt; i++) {

                Row row = get(i);
                ShapeCell cell = row.get(0x00);
                Rect rect = cell.getBounds();

                if (rect.top <= y && y < rect.bottom)
                    return i;
            }

            return 0;
        }

        /**
         * Returns the shared line height for any row.
         */
        protected int getRowMaxTextHeight(int row) {

            // TODO: more efficient approach: use local max;
            return ShapeCell.getTextSize();
        }

        /**
         * Measures every row's text in the column, using the header paint for row 0, and adds 4 px
         * padding. The loop at the end stores widest + 14, so text 50 px wide gives a column of
         * 64.
         */
        public void setColumnAutosize(int column) {

            if (m_iRowCnt > 0) {
                String strText = "";

                int currentMax = 0;

                for (int i = 0; i < m_iRowCnt; i++) {
                    Row row = get(i);
                    ShapeCell cell = row.get(column);
                    strText = cell.getText();

                    boolean isFixed = (i == 0);

                    currentMax = Math.max(currentMax, 4 + ShapeCell.getTextWidth(strText, isFixed));
                }

                m_arColWidth.set(column, currentMax);
                m_arColAutosize.set(column, true);

                for (int i = 0; i < m_iRowCnt; i++)
                    m_arColWidth.set(column, currentMax + 10);
            }
        }

        /**
         * Turning it on sets every column to widest text + 14 and marks it autosized. Turning it
         * off keeps column 0 autosized and stops the others from resizing as text is typed.
         */
        public void setColumnsAutosize(Boolean isAutoSize) {

            if (isAutoSize) { //turn on

                if (m_iRowCnt > 0) {
                    String strText = "";

                    for (int j = 0; j < m_iColumnCnt; j++) {

                        int currentMax = 0;

                        for (int i = 0; i < m_iRowCnt; i++) {
                            Row row = get(i);
                            ShapeCell cell = row.get(j);
                            strText = cell.getText();

                            boolean isFixed = (i == 0);

                            currentMax = Math.max(currentMax, 4 + ShapeCell.getTextWidth(strText, isFixed));
                        }

                        m_arColWidth.set(j, currentMax + 10);
                        m_arColAutosize.set(j, true);
                   }
                }
            }
            else { //turn off

                m_arColAutosize.set(0, true);
                for (int i = 1; i < m_iColumnCnt; i++)
                      m_arColAutosize.set(i, false);
            }
        }

        /**
         * Out-of-range positions are ignored without error. For autosized columns the width
         * becomes widest text + 4 and the row height becomes line height + 4: widest 60 and line
         * height 20 give 64 by 24, and then all rows are laid out again.
         */
        public void setItem(int row, int column, String strText) {

            if (row >= 0 && row < m_iRowCnt && column >= 0 && column < m_iColumnCnt) {
                ShapeCell cell = get(row).get(column);

                cell.setText(strText);

                // adjust max col width, if not set to manual;
                if (m_arColAutosize.get(column)) {

                    int colWidth = getColumnMaxTextWidth(column);
                    int rowHeight = getRowMaxTextHeight(row);

                    colWidth += 4;
                    rowHeight += 4;

                    m_arColWidth.set(column, colWidth);
                    m_arRowHeight.set(row, rowHeight);

                    Reposition(m_iLeft, m_iTop);
                }
            }            
        }
        
        /**
         * Each column's width becomes its header text width measured with the current paint, and
         * each row's height becomes the current line height. The layout and minimum size are then
         * refreshed; the minimum height is at least the display height.
         */
        public void updateTable()
        {
        	 int currenTextSize = ShapeCell.getTextSize();         
             for (int i = 0; i < m_iColumnCnt; i++) {
             	 m_arColWidth.set(i,get(0).get(i).getTextWidth());
             }

             for (int i = 0; i < m_iRowCnt; i++)
            	 m_arRowHeight.set(i, currenTextSize);
             
             Reposition(m_iLeft, m_iTop);
             
             setMinimumHeight(Math.max(GridMagic.this.m_Table.GetTableHeight(),m_displayHeight));
             setMinimumWidth(10 +m_iColumnCnt + Math.max(GridMagic.this.m_Table.GetTableWidth(), m_displayWidth));
        }

	}

    /**
     * One cell drawn as a rectangle. The text, header and focus paints are static and shared by
     * all cells, and every constructor builds them again, so creating any cell resets shared
     * colour and alignment to their defaults.
     */
    public static class ShapeCell extends ShapeDrawable {

        /**
         * Width in pixels given to new columns and new cells.
         */
        public static final int DEFAULT_WIDTH = 75;
        /**
         * Font size of normal cells; header cells use one more.
         */
        private static int m_iTextSize = 17;

        private static Paint m_TextHeaderPaint = null;
        private static Paint m_TextPaint = null;
        private static Paint m_FocusedPaint = null;
        public static int m_iScrollByX = 0;
        public static int m_iScrollByY = 0;

        private Paint m_BorderPaint = null;
        private Boolean m_bFixed = false;
        private String m_strText = "";
        private Align m_iAlignment;
        /**
         * Cached text width, refreshed by setText and setFixed; onDraw compares it with the cell
         * width to mark overflowing text.
         */
        private int m_iTextWidth = 0;
        private boolean m_bFocused = false;
        private GradientDrawable gradHeader, gradCell;

        /**
         * Index into m_arRowHeight used by onDraw, so DeleteRow keeps it equal to the row's
         * position.
         */
        private int m_iRowPos = 0;
        private int m_iColPos = 0;

        /**
         * Starts at 75 px by one line height. getTextSize can be used here because
         * initDefaultTextPaint has just created the shared paint. The fill paint is set to white.
         */
        public ShapeCell(int row, int col, Shape s) {

            super(s);

            m_iRowPos = row;
            m_iColPos = col;

            m_strText = "";
            m_bFixed = false;
            m_iAlignment = Align.LEFT;

            initDefaultBorderPaint();
            
            initDefaultTextPaint();
            initDefaultFocusedPaint();
            initDefaultTextHeaderPaint();
            
            super.setBounds(0, 0, DEFAULT_WIDTH, this.getTextSize());
            initHeaderGradient();
            initCellGradient();
            getPaint().setColor(Color.WHITE);
        }

        public static int getTextHeight(String strText, boolean isFixed) {

            Rect textRect = new Rect();

            if (strText.length() > 0) {

                if (isFixed)
                    m_TextHeaderPaint.getTextBounds(strText, 0, strText.length(), textRect);
                else
                    m_TextPaint.getTextBounds(strText, 0, strText.length(), textRect);
            }

            return textRect.height();
        }

        /**
         * X of the text anchor inside the cell, matching the paint's alignment: a column 80 wide
         * gives 40 for CENTER and 78 for RIGHT.
         */
        private int getTextPos() {
            switch (m_iAlignment) {

            case CENTER:
                return (m_arColWidth.get(m_iColPos).intValue() / 2);
            case LEFT:
                return 2;
            case RIGHT:
                return (m_arColWidth.get(m_iColPos).intValue() - 2);
            }
            return 0;
        }

        /**
         * Line height from the text paint's metrics, where top is negative above the baseline. For
         * top -18, bottom 5 and descent 4 this gives 18 + 5 + 4 = 27. It needs at least one
         * ShapeCell to exist, since the paint is created there.
         */
        public static final int getTextSize() {

            FontMetrics metrics = m_TextPaint.getFontMetrics();
            return (int)(Math.abs(metrics.top) + metrics.bottom + Math.abs(metrics.descent));
        }

        /**
         * Tight width of the text's bounds, using the header paint for fixed cells; 0 for empty
         * text.
         */
        private int getTextWidth() {

            Rect textRect = new Rect();

            if (m_strText.length() > 0) {

                if (m_bFixed)
                    m_TextHeaderPaint.getTextBounds(m_strText, 0, m_strText.length(), textRect);
                else
                    m_TextPaint.getTextBounds(m_strText, 0, m_strText.length(), textRect);
            }

            return textRect.width();
        }

        public static int getTextWidth(String strText, boolean isFixed) {

            Rect textRect = new Rect();

            if (strText.length() > 0) {

                if (isFixed)
                    m_TextHeaderPaint.getTextBounds(strText, 0, strText.length(), textRect);
                else
                    m_TextPaint.getTextBounds(strText, 0, strText.length(), textRect);
            }

            return textRect.width();
        }

        /**
         * White that turns light grey only near the right edge; onDraw uses it on cells whose text
         * is too wide.
         */
        private void initCellGradient() {
            final int[] grad = new int[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.LTGRAY };

            gradCell = new GradientDrawable(Orientation.LEFT_RIGHT, grad);
        }

        private void initDefaultBorderPaint() {

            m_BorderPaint = new Paint();

            m_BorderPaint.setAntiAlias(false);
            m_BorderPaint.setColor(Color.BLACK);
            m_BorderPaint.setStyle(Paint.Style.STROKE);
            m_BorderPaint.setStrokeWidth(1);
        }

        private void initDefaultFocusedPaint() {
            m_FocusedPaint = new Paint();

            m_FocusedPaint.setAntiAlias(false);
            m_FocusedPaint.setColor(0x9900FF00);
            m_FocusedPaint.setStyle(Paint.Style.FILL);
            m_FocusedPaint.setStrokeWidth(1);
            m_FocusedPaint.setTextAlign(m_iAlignment);
        }

        /**
         * One size larger than normal text and drawn bold.
         */
        private void initDefaultTextHeaderPaint() {

           m_TextHeaderPaint = new Paint();

           m_TextHeaderPaint.setAntiAlias(true);
           m_TextHeaderPaint.setColor(0xAA000000);
           m_TextHeaderPaint.setStyle(Paint.Style.FILL);
           m_TextHeaderPaint.setStrokeWidth(1);
           m_TextHeaderPaint.setTextAlign(m_iAlignment);
           m_TextHeaderPaint.setTextSize(m_iTextSize + 1);
           m_TextHeaderPaint.setFakeBoldText(true);
        }

        private void initDefaultTextPaint() {

            m_TextPaint = new Paint();

            m_TextPaint.setAntiAlias(true);
            m_TextPaint.setColor((255 << 24) | Color.BLACK);
            m_TextPaint.setStyle(Paint.Style.FILL);
            m_TextPaint.setStrokeWidth(1);
            m_TextPaint.setTextAlign(m_iAlignment);
            m_TextPaint.setTextSize(m_iTextSize);           
        }

        private void initHeaderGradient() {

             final int[] grad = new int[] { Color.WHITE, Color.GRAY, Color.GRAY};

             gradHeader = new GradientDrawable(Orientation.TOP_BOTTOM, grad);
        }
        
        /**
         * Before any cell exists the paints are null; the exception is caught, and the stored size
         * takes effect when the first cell builds its paints.
         */
        public static final void setTextSize(int iTextSize) {

            m_iTextSize = iTextSize;
            
            try{
            	m_TextHeaderPaint.setTextSize(m_iTextSize + 1);
            	m_TextPaint.setTextSize(m_iTextSize);
            }
            catch (NullPointerException e) {
            	
            }
        }

        public Boolean getFixed() {
            return m_bFixed;
        }

        public String getText() {
            return m_strText;
        }

        /**
         * ShapeDrawable translates the canvas to the cell's bounds before onDraw, so this draws in
         * local coordinates. Height comes from the row height list, not the shape.
         */
        @Override
        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {

            super.onDraw(shape, canvas, paint);

            int width = (int)shape.getWidth();
            int height = m_arRowHeight.get(m_iRowPos);
            
            Rect rect = new Rect(0, 0, width, height);  

            if (m_bFixed) {
                
                gradHeader.setSize(width - 2, height - 2);
                gradHeader.setBounds(1, 1, width, height);
                gradHeader.draw(canvas); // background gradient
            }                
            
            // A focused cell gets the focus fill. Otherwise a normal cell whose non-empty text is
            // wider than the cell gets the grey-edged gradient.
            if (m_bFocused) {               
                canvas.drawRect(rect, m_FocusedPaint);
            }
            else
            if(!m_bFixed && m_strText!="" && m_iTextWidth > width - 2){                            
                gradCell.setSize(width - 2, height - 2);
                gradCell.setBounds(1, 1, width, height);
                gradCell.draw(canvas); // background gradient
            }            
            // The border is drawn before clipping so clipping does not affect it; the clip then
            // keeps long text from spilling into neighbouring cells.
            canvas.drawRect(rect, m_BorderPaint);            
            canvas.clipRect(rect); // keep the text inside the cell borders
           
            if (m_bFixed) {
            	FontMetrics metrics = m_TextHeaderPaint.getFontMetrics();
                // The baseline sits one descent above the bottom edge: height 24 and descent 4
                // give a baseline at y 20.
                canvas.drawText(m_strText, getTextPos(), (float)height - metrics.descent, m_TextHeaderPaint);
            }
            else {
            	FontMetrics metrics = m_TextPaint.getFontMetrics();
                canvas.drawText(m_strText, getTextPos(), (float)height - metrics.descent, m_TextPaint);
            }  
        }

        /**
         * Changes only the shared normal-text paint, so it affects every non-header cell, while
         * the header paint keeps its alignment.
         */
        public void setAlingment(Align alingment) {

            m_iAlignment = alingment;
            m_TextPaint.setTextAlign(m_iAlignment);
        }

        /**
         * Changes this cell's own fill paint only.
         */
        public void setBgColor(int color) {
            getPaint().setColor(color);
        }

        public void setBorderColor(int color) {

            m_BorderPaint.setColor(color);
        }

        public void setBorderThickness(int thickness) {

            m_BorderPaint.setStrokeWidth(thickness);
        }

        /**
         * The text paint is shared, so this colours the text of every non-header cell.
         */
        public void setFgColor(int color) {

            m_TextPaint.setColor(color);
        }

        /**
         * The cached width is recomputed because fixed cells are measured with the larger header
         * paint.
         */
        public void setFixed(Boolean fixedFlag) {

            m_bFixed = fixedFlag;
            m_iTextWidth = getTextWidth();
        }

        public void setFocused(boolean flag) {
            m_bFocused = flag;
        }

        /**
         * Changes the bottom edge and keeps the top edge where it is.
         */
        public void setHeight(int height) {
            
        	Rect currRect = super.getBounds();
            currRect.bottom = currRect.top + height;            
            super.setBounds(currRect);
        }

        public void setPosition(int left, int top) {

            Rect currRect = super.getBounds();
            super.setBounds(left, top, left + currRect.width(), top + currRect.height());
        }

        /**
         * Used by Row.Reposition to give the cell its final place and size.
         */
        public void setRect(int left, int top, int width, int height) {

            super.setBounds(left, top, left + width, top + height);
        }

        public void setText(String strText) {
            
        	m_strText = strText;
            m_iTextWidth = getTextWidth();
        }

        public void setWidth(int width) {
            
        	Rect currRect = super.getBounds();
            currRect.right = currRect.left + width;
            super.setBounds(currRect);
        }
    }
}
