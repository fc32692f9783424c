/*
 * Caches pages of list items in one flat items vector, with three parallel vectors holding each
 * cached page's id, start index and length, and indexOfPage maps an id to its position in them.
 * The navigation methods move currentPage and call gotoPage, which opens a cached page at once or,
 * for an uncached one, shows the shared progress screen and schedules a RequestTask on a timer.
 * addItems, insertItems and removeItem splice items into or out of a page and pass the overflow or
 * gap on to later pages by recursion, shifting the starts and ids of later pages so the parallel
 * vectors stay consistent.
 */
package unnamed;

import ellarel.MainMIDlet;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * The page list class
 */
public class PagedList{
    /**
     * Flat store of all cached items; a page occupies items[start .. start+length-1] as given by
     * pageStarts and pageLengths, and insertPage appends at the end, so positions here need not
     * follow page id order.
     */
    private Vector      items   ;
    /**
     * Ids of the cached pages; index i lines up with index i of pageStarts and pageLengths, and
     * new entries go before the first larger id.
     */
    private Vector      pageIds ;
    private Vector      pageStarts;    
    /**
     * Item count of a full page; offsets given to removeItem and addItems must be below it.
     */
    public int pageSize =1;
    public int offset =0;

    /**
     * Total number of pages known, cached or not; gotoLast, gotoNext, removeItem and addItems
     * treat pageCount-1 as the last id.
     */
    public int  pageCount;

    Vector            pageLengths;
    /**
     * Id of the page on show, -1 before any page is opened; the goto methods set it before loading
     * and restore it if loading throws.
     */
    int                currentPage = -1;
    /**
     * Id requested through reloadPage; openPage resets it to -1 once a cached page is shown.
     */
    int                pendingPage = -1;
    /**
     * Repeat interval in milliseconds for the RequestTask that gotoPage schedules.
     */
    private int            period;
    private Timer          timer;
    private TimerTask      pageTask;
    /**
     * One progress form shared by all instances, created by showScreen and dropped by hideScreen.
     */
    static ProgressForm screen;



    public PagedList(){
        items   = new Vector();
        this.pageIds = new Vector();
        this.pageStarts = new Vector();
        this.pageLengths = new Vector();
        period = 1000;
    }
    /**
     * Removes the item at offset in a page and closes the gap by pulling up the first item of the
     * next page, then recurses into the next page at offset 0 so each later cached page shifts by
     * one. Example with pageSize 3, pageCount 2, pages 0=[A,B,C] and 1=[D,E,F]: removeItem(0,1)
     * makes page 0 [A,C,D], then removeItem(1,0) finds no page 2, shrinks the last page and leaves
     * [E,F].
     */
    public final void removeItem(int pageId,int offset)throws Exception{
        if(pageId < 0){
            return ;
        }
        if(offset > this.pageSize-1 || offset < 0){
             return;
        }
        int nextPageId =pageId+1;
        if(this.hasPage(pageId)){
           Object nextPageTopItem = null;
           if(!isLastPage(pageId)){
                   // getItem(pageId+1, 0) is used, so the pull-up happens only when the id right
                   // after this one is cached; otherwise the value stays null.
                   nextPageTopItem = this.getItem(pageId+1,0);
           }
           int pageIndex = this.indexOfPage(pageId);
           int start = ((Integer)this.pageStarts.elementAt(pageIndex)).intValue();
           int length = ((Integer)this.pageLengths.elementAt(pageIndex)).intValue();
           if(offset < 0 || offset>=length){
              return;
           }
           if(nextPageTopItem != null){
             // Removing one item and inserting one keeps this page's length and every start
             // unchanged; the next page's first item now sits in both pages until the recursive
             // call below removes it there.
             this.items.removeElementAt(start+offset);
             //Update next page
             this.items.insertElementAt(nextPageTopItem,start+length-1);
           }else{
             // With nothing to pull up, a page that is not the last known page is dropped whole
             // rather than left short.
             if(pageId < this.pageCount-1){       
                removePage(pageId);
             }else{
              //shrink the last page by one item
              this.items.removeElementAt(start+offset);
              // Pages stored after this one start one item earlier after the removal.
              this.pageLengths.setElementAt(new Integer(length-1),pageIndex);
              for(int i=0;i<this.pageStarts.size();i++){
                 int pageStart = ((Integer)this.pageStarts.elementAt(i)).intValue();
                 if(start < pageStart){
                    this.pageStarts.setElementAt(new Integer(pageStart-1),i);
                 }
              }
              // length is the size before the removal, so 1 or less means the page is now empty;
              // its entries go and currentPage falls back to the previous id if cached, or to 0.
              if(length <= 1){
                 //for the last
                 this.pageIds.removeElementAt(pageIndex);
                 this.pageStarts.removeElementAt(pageIndex);
                 this.pageLengths.removeElementAt(pageIndex);
                 if(this.hasPage(pageId-1)){
                       this.currentPage = pageId-1;
                  }else{
                       this.currentPage =0;
                  }
               }
               
               
             }           
           } 
         }else{
           // For an uncached page nothing is removed; the call moves on to the next cached id.
           nextPageId = this.nextPageId(pageId);
         }
         // Recursion stops at the last cached page; isLastPage is also true for an uncached id
         // when no page is cached.
         if (isLastPage(pageId)){
             return;
         }
         removeItem(nextPageId,0);
    }
    /**
     * Shows a cached page by copying its slice of items into a new vector for concatItems. An
     * uncached id above 0 stops the timer and throws, while an uncached id of 0 or below is shown
     * as an empty page; pendingPage is cleared only when a cached page was shown.
     */
    protected final void openPage(int pageId,int totalRecords)throws Exception{
        PagedList.hideScreen();
        // With records present, currentPage is set to -1 first so moveFirst does not take its
        // early return for page 0.
        if(pageId == -999){
           if(totalRecords > 0){
              this.currentPage = -1;
              this.moveFirst();
           }
           return;
        }
        int pageIndex = -1;
        Vector pageItems;
        int start;
        int length;        
        if((pageIndex= this.indexOfPage(pageId)) < 0  && pageId >0){  //if do not get the record
             this.stopTimer();
             PagedList.hideScreen();
             throw new Exception("failed Found the Page !  Please reLogin!");
        }
        if(pageIndex < 0 && pageId <=0){
            pageItems =new Vector();
            this.concatItems(pageItems);
            return;
        }
        start = ((Integer)this.pageStarts.elementAt(pageIndex)).intValue();
        length = ((Integer)this.pageLengths.elementAt(pageIndex)).intValue();
        pageItems =new Vector();
        for(int j=start;j<start+length;j++){
              pageItems.addElement(this.items.elementAt(j));
        }
    
        this.concatItems(pageItems);
        //clean
        pageItems.removeAllElements();
        pendingPage = -1;
    }
    /**
     * Merges the items in vItemCache into the cache from pageId and offset, consuming vItemCache
     * as it goes and recursing into following pages with whatever is left. Returns false when
     * offset is outside [0, pageSize), the vector is null, or a full batch targets a nonzero
     * offset of an uncached page; otherwise true.
     */
    public final boolean addItems(int pageId,int offset,Vector vItemCache){
        if(offset < 0 || offset >=this.pageSize){
          return false;
        }
        if(vItemCache == null){
           return false;
        }
        // A batch of at least a full page is laid down one page at a time through insertItems.
        if(vItemCache.size() >= this.pageSize){
          if(offset == 0){
        	         insertItems(pageId,0,vItemCache);
          }else{
                if(!this.hasPage(pageId)){
                   // A full batch at a nonzero offset of an uncached page cannot be placed, so
                   // every cached page with a higher id is dropped.
                   Vector      vPageIds2Delete = new Vector();
                   for(int i=0;i<this.pageIds.size();i++){
                       Integer pid = (Integer)this.pageIds.elementAt(i);
                       if(pid.intValue() > pageId){
                           vPageIds2Delete.addElement(pid);
                       }
                   }
                   while(vPageIds2Delete.size() > 0){
                       removePage(((Integer)vPageIds2Delete.elementAt(0)).intValue());
                       vPageIds2Delete.removeElementAt(0);
                   }
                   return false;
                }else{
                   int pageIndex = indexOfPage(pageId);
                   int start = ((Integer)this.pageStarts.elementAt(pageIndex)).intValue();
                   int length2 = ((Integer)this.pageLengths.elementAt(pageIndex)).intValue();
                   //getIntoCache
                   if(length2 < this.pageSize){
                     // A short page is topped up first by a recursive call with exactly
                     // pageSize-length2 items, then the rest starts at offset 0 of the next id.
                     // Example: pageSize 5, length2 3 and 7 items: 2 fill the page and 5 go to
                     // pageId+1.
                     Vector subItems = new Vector();
                     for(int n=0;n<this.pageSize-length2;){
                         subItems.addElement(vItemCache.elementAt(0));
                         vItemCache.removeElementAt(0);
                         n++;
                     }
                     this.addItems(pageId,length2,subItems);
                     pageId++;
                     offset =0;
                   }
                   insertItems(pageId,offset,vItemCache);
               }
          }
	      // Items still left continue with the next id.
	      pageId++;
	      if(vItemCache.size() > 0){
	            addItems(pageId,offset,vItemCache);
	      }
       }else{
            // A batch smaller than a page either adds a page after the last cached one or is
            // spliced into a cached page with its overflow carried on.
            boolean removed = false;
            if(!hasPage(pageId)){                
                // A page is created here only right after the last cached page, or when nothing is
                // cached, only for a batch without nulls, and only when pageId is at least
                // pageCount-1.
                if(isLastPage(pageId-1)){
                   if(hasNulls(vItemCache)){
                        return true;
                   }else{
                       if(vItemCache.size() >= this.pageSize || pageId >= (this.pageCount-1)){
                          //仅添加 
                          Vector pageItems = new Vector();
                          for(int n=0;n<this.pageSize && vItemCache.size() > 0;n++){
                              pageItems.addElement(vItemCache.elementAt(0));
                              vItemCache.removeElementAt(0);
                          }
                          insertPage(pageId,pageItems);
                       }else{
                         return true;
                       }                     
                      //更新
                      int newIndex=indexOfPage(pageId);
                         // Ids of entries after the new page are raised by one.
                         for(int i=newIndex+1;i<this.pageIds.size();i++){
                            int ID = ((Integer)this.pageIds.elementAt(i)).intValue();
                            ID++;
                            this.pageIds.setElementAt(new Integer(ID),i);
                         }
                      return true;              
                   }
                }else{
                   // The elements are set to null with the size kept, so hasNulls is true for this
                   // batch in the checks below.
                   for(int i=0;i<vItemCache.size();i++){
                       vItemCache.setElementAt(null,i);
                   }
                }
            }else{           
                  boolean repOk = false;              
                  if(hasPage(pageId)){
                     int insertCount =0;
                            // A batch that is empty or holds a null is not spliced in; it takes
                            // the copy-out path and the page is removed at the end.
                            if(hasNulls(vItemCache))
                                repOk=false;
                            else 
                                repOk = true;
                            int pageIndex = this.indexOfPage(pageId);
                            int start = ((Integer)this.pageStarts.elementAt(pageIndex)).intValue();
                            int length = ((Integer)this.pageLengths.elementAt(pageIndex)).intValue();
                            
                            if(repOk){
                                 int addCount =0;
                                 //插入补位容量块
                                 if(length < this.pageSize){
                                    // A short page is filled first; its length and the starts of
                                    // pages stored after it grow by the number placed.
                                    for(int i=0;i<this.pageSize-length;){
                                        if(vItemCache.size() >0){
                                           this.items.insertElementAt(vItemCache.elementAt(0),start+offset);
                                           vItemCache.removeElementAt(0);
                                           offset++;
                                           
                                        }else{
                                           break;
                                        }
                                        i++;
                                        addCount++;
                                    } 
                                    
                                    
                                    length +=addCount;
                                    this.pageLengths.setElementAt(new Integer(length),pageIndex);
                                    for(int i=0;i<this.pageStarts.size();i++){
                                        int pageStart = ((Integer)this.pageStarts.elementAt(i)).intValue();
                                        if(start < pageStart){
                                            
                                           this.pageStarts.setElementAt(new Integer(pageStart+addCount),i);
                                         
                                        }
                                    }
                                 }
                                  //插入
                                 insertCount = vItemCache.size();
                                 // The remaining items are inserted inside the page, pushing its
                                 // tail past start+length; those displaced items are then taken
                                 // back out into vItemCache as overflow for the next page.
                                 // Example: page [A,B,C], pageSize 3, offset 1, batch [X] leaves
                                 // page [A,X,B] and overflow [C].
                                 for(int i=0;i<insertCount;){
                                      this.items.insertElementAt(vItemCache.elementAt(0),start+offset);
                                      vItemCache.removeElementAt(0);
                                      offset++;
                                      i++;
                                 }
                                
                                 
                                 //取出
                                vItemCache.removeAllElements();
                                for(int i=0;i<insertCount;i++){
                                    vItemCache.addElement(this.items.elementAt(start+length));
                                    this.items.removeElementAt(start+length); 
                                }
                                
                             }else{
                                 // The last ccount-(pageSize-length) items of the page are copied,
                                 // in order, into vItemCache without leaving items; none are
                                 // copied when that count is 0 or less.
                                 int ccount= vItemCache.size();
                                 vItemCache.removeAllElements();   
                                 int storeCount = ccount - ( this.pageSize - length );
                                 for(int j=start+length-1;j>=start;j--){
                                     if(j > start + length-1 - storeCount){
                                         vItemCache.insertElementAt(this.items.elementAt(j),0);
                                     }else{
                                        break;
                                     }
                                 }                                  
                             }
                  }
                  if(!repOk){
                      removed = true;
                  }
            }
            //==============pages control
            if(pageId > ((Integer)pageIds.elementAt(pageIds.size()-1)).intValue() && hasNulls(vItemCache)){
                // Reached when pageId is past the last cached id and the batch is spent; pageIds
                // cannot be empty at the check, since both ways to it need a cached page.
                return true;
            }
            int nextId;
            // A spent batch jumps to the next cached id when pageId+1 is not cached; otherwise it
            // goes to pageId+1.
            if(hasNulls(vItemCache) && !hasPage(pageId+1) && (nextId = nextPageId(pageId)) > -1){
                 addItems(nextId,0,vItemCache);
            }else{
                  //add items
                  addItems(pageId+1,0,vItemCache);
            }
            // The page is removed only after the recursion, so its copied tail has already been
            // passed on.
            if(removed){
                removePage(pageId);
            }
       }
       return true;
   }
   /**
    * A null or empty vector counts the same as one holding a null, so an empty batch is treated as
    * spent.
    */
   private static  boolean hasNulls(Vector vItemCache){
      if(vItemCache == null || vItemCache.size() <1){
             return true;
      }
      for(int i=0;i<vItemCache.size();i++){
            if(vItemCache.elementAt(i) == null){
                  return true;
            }
      }
      return false;
   }
   /**
    * Takes exactly pageSize items from the front of vItemCache as page pageId and does nothing
    * when fewer are given. For an uncached id only offset 0 is accepted, the items are appended to
    * the end of items and later entries are renumbered up by one; for a cached id the items go in
    * at start+offset and that page, with every later one, is renumbered up by one and moved
    * pageSize places on. Example: pages 0@0 and 1@3, pageSize 3, insertItems(1,0,[X,Y,Z]) gives
    * 0@0, 1@3 holding X,Y,Z and 2@6.
    */
   private void insertItems(int pageId, int offset,Vector vItemCache){
        int pageIndex      = -1;
        int start       = this.items.size();
        int length      = this.pageSize;   
        boolean update = false;
        if((pageIndex = indexOfPage(pageId)) < 0 && offset != 0){
             return ;
        }
        if(pageIndex >=0 ){
             start  = ((Integer)pageStarts.elementAt(pageIndex)).intValue();
             length = ((Integer)pageLengths.elementAt(pageIndex)).intValue();
             update =true;
        }
        if(pageIndex < 0 && vItemCache.size() >= this.pageSize){
             int i=0;
             for(i=0;i<pageIds.size();i++){
                if(((Integer)pageIds.elementAt(i)).intValue() > pageId){
                   break;
                }
             }
             pageIndex = i;
             pageIds.insertElementAt(new Integer(pageId),pageIndex);
             pageStarts.insertElementAt(new Integer(start),pageIndex);
             pageLengths.insertElementAt(new Integer(length),pageIndex);
        }
        if(vItemCache.size() >= this.pageSize){
             for(int i=0;i<this.pageSize;){
                   this.items.insertElementAt(vItemCache.elementAt(0),start+offset); 
                   vItemCache.removeElementAt(0);
                   offset++;
                   i++;
             }
             // A freshly added entry already carries its id, so renumbering starts after it; for
             // an existing page it starts at that page.
             int first = pageIndex;
             if(!update){
                first++;
             }
             for(int i=first;i<pageIds.size();i++){
                   int ID      = ((Integer)pageIds.elementAt(i)).intValue();
                   ID++;
                   this.pageIds.setElementAt(new Integer(ID),i);
             }
             if(!update){
                 return;
             }
             for(int i=0;i<this.pageStarts.size();i++){
                    int pageStart = ((Integer)this.pageStarts.elementAt(i)).intValue();
                    // The <= also moves the existing page's own start, making room for the new
                    // entry placed at its old start.
                    if(start <= pageStart){
                         pageStart +=this.pageSize;
                         this.pageStarts.setElementAt(new Integer(pageStart),i);
                    }
             }
             this.pageIds.insertElementAt(new Integer(pageId),pageIndex);
             this.pageStarts.insertElementAt(new Integer(start),pageIndex);
             this.pageLengths.insertElementAt(new Integer(this.pageSize),pageIndex);
        }
        
   }

    /**
     * Records the target and shows the progress screen. When memory is low and the current page is
     * cached, only that page is kept, rebuilt at start 0.
     */
    protected void reloadPage(int pageId) throws Exception{
             this.pendingPage = pageId;
			
			PagedList.showScreen();
			if(ClientState.memoryLevel() > 0){
				 if(this.currentPage >=0 && this.currentPage < this.pageCount){
				      // Any exception while trimming is ignored, leaving the cache as far as it
				      // got.
				      try {
                             int pageIndex = -1;
                             if((pageIndex = this.indexOfPage(this.currentPage)) >= 0){
                             int start = ((Integer)this.pageStarts.elementAt(pageIndex)).intValue();
                             // Items after the page are removed first so the page's indexes stay
                             // valid, then removing index 0 start times slides the page to index
                             // 0. Example: start 6, length 3 and 12 items leave just the 3 page
                             // items.
                             int end = start+((Integer)this.pageLengths.elementAt(pageIndex)).intValue();
                             //keep only the current page's items
                             while(this.items.size() > end){
                                  this.items.removeElementAt(end);
                             }
                             for(int i=0;i<start;i++){
                                  this.items.removeElementAt(0);
                             }
                             this.pageIds.removeAllElements();
                             this.pageStarts.removeAllElements();
                             this.pageLengths.removeAllElements();            
                             this.pageIds.addElement(new Integer(this.currentPage));
                             this.pageStarts.addElement(new Integer(0));
                             this.pageLengths.addElement(new Integer(this.items.size()));
                             }
                         } catch (Exception e) {
					}
				}
			}
			// Memory too low for another page aborts the reload.
			if(ClientState.memoryLevel() > 1){
				this.stopTimer();
				PagedList.hideScreen();
				throw new Exception(Strings.reloadFailed);
			}
        
    }

    /**
     * Deletes a cached page's items and entries, then moves every start at or after its old start
     * back by its length; an unknown id or any exception leaves the call without effect past that
     * point.
     */
    private void removePage(int pageId){
        try{
            int pageIndex =-1;
            if((pageIndex = this.indexOfPage(pageId)) < 0){
                return;
            }
            int start = ((Integer)this.pageStarts.elementAt(pageIndex)).intValue();
            int length = ((Integer)this.pageLengths.elementAt(pageIndex)).intValue();
            for(int i=start;i<start+length;i++){
                // Index start is removed each time because each removal slides the page's next
                // item into that place.
                this.items.removeElementAt(start);
            }
            this.pageIds.removeElementAt(pageIndex);
            this.pageStarts.removeElementAt(pageIndex);
            this.pageLengths.removeElementAt(pageIndex);
            for(int i=0;i<this.pageStarts.size();i++){
                    int pageStart = ((Integer)this.pageStarts.elementAt(i)).intValue();
                    if(start <= pageStart){
                        this.pageStarts.setElementAt(new Integer(pageStart-length),i);
                    }
            }
        }catch(Exception ex){
             
        }               
    }
    /**
     * Returns false without loading when page 0 is already current. On failure currentPage is
     * restored and the exception is rethrown with its text plus a suffix; the other goto methods
     * follow the same pattern within their bounds.
     */
    public final boolean moveFirst()throws Exception{
      if(currentPage == 0){ return false;}
      int old = currentPage;
      try{               
                currentPage= 0;
                gotoPage(currentPage);
      } catch (Exception ex) {
              currentPage =old;
              throw new Exception(ex.toString()+"!cannot found First Page!");
      }
	  return true;
    }
    /**
     * Does nothing when currentPage is already at or past pageCount-1.
     */
    public final void gotoLast() throws Exception{
      if(currentPage >= pageCount-1){ return;}
      int old = currentPage;
      try{               
                currentPage= pageCount - 1;
                gotoPage(currentPage);
      } catch (Exception ex) {
              currentPage =old;
              throw new Exception(ex.toString()+"!cannot found last Page!");
      }
    }
    /**
     * Does nothing at or past the last known page, pageCount-1.
     */
    public final void gotoNext() throws Exception{
	  if(currentPage >= pageCount-1){ return;}
	  int  old =currentPage;
	  try{
	          	currentPage++;
	          	gotoPage(currentPage);
	  } catch (Exception ex) {
	                             currentPage =old;
	                              throw new Exception(ex.toString()+"!cannot found next Page!");
	  }
     
    }
    /**
     * Does nothing at page 0 or below.
     */
    public final void gotoPrev() throws Exception{
	  if(currentPage <= 0){ return;}
	  int  old =currentPage;
	  try{
	          	currentPage--;
	          	gotoPage(currentPage);
	  } catch (Exception ex) {
	                             currentPage =old;
	                              throw new Exception(ex.toString()+"!cannot found prev Page!");
	  }
    }
    /**
     * A cached page opens at once after any running timer is stopped. For an uncached one,
     * reloadPage may throw before anything is scheduled; otherwise a RequestTask for the id runs
     * at once and then every period milliseconds until stopTimer cancels it.
     */
    public final void gotoPage(int pageId)throws Exception{
    	    int pageIndex;
    	
    	  	if((pageIndex= this.indexOfPage(pageId)) < 0 ){
                  //reload...
                  this.reloadPage(pageId);
                  // Cancelling the earlier task first keeps a single request timer per list.
                  stopTimer();
                 	pageTask = new  RequestTask(this,pageId);
                  timer = new Timer();
                  timer.schedule(this.pageTask, 0, this.period);
            }else{
    			stopTimer();
                  this.openPage(pageId,0);
    		}
   }
   private boolean hasPage(int pageId){
          int pageIndex = -1;
          if((pageIndex= indexOfPage(pageId)) >= 0) {
                return true ;
          }
          return false;
   }
   /**
    * Compares positions, not ids: true when pageId sits last in pageIds, and also when it is
    * uncached and pageIds is empty, since both sides are then -1.
    */
   private boolean isLastPage(int pageId){
         int pageIndex = indexOfPage(pageId) ;
         if(pageIndex == this.pageIds.size()-1){
              return true;
         }
         return false;
   }
   /**
    * Returns the first id, in list order, greater than pageId, or -1 when there is none.
    */
   private int nextPageId(int pageId){
        for(int i=0;i<pageIds.size();i++){
           int ID = ((Integer)pageIds.elementAt(i)).intValue();
           if(ID >pageId){
              return ID;
           }
        }
        return -1;
   }
   /**
    * Linear scan mapping a page id to its position in the three parallel vectors; -1 when the page
    * is not cached.
    */
   public final int indexOfPage(int pageId){
        for(int i=0;i<pageIds.size();i++){
           int ID = ((Integer)pageIds.elementAt(i)).intValue();
           if(ID == pageId){
              return i;
           }
        }
        //if do not found the record
        return -1;
   }
   /**
    * Returns null for an uncached page or an offset outside the page's current length, which can
    * be less than pageSize.
    */
   public final Object getItem(int pageId,int offset){
        int pageIndex = -1;
        Object relItem = null;
        int start = -1;
        int length = -1;
        if((pageIndex = this.indexOfPage(pageId)) < 0) {
                return null;
        }
        start = ((Integer)this.pageStarts.elementAt(pageIndex)).intValue();
        length = ((Integer)pageLengths.elementAt(pageIndex)).intValue(); 
        if(offset < 0 || offset>= length){
                return null;
        }
        relItem = this.items.elementAt(start+offset);
        return relItem;
   }
   

   /**
    * Stores up to pageSize items from the front of vItemCache as page pageId, replacing any page
    * with that id, and reads the vector without removing from it. The entry goes before the first
    * larger id and the items are appended at the end of items; a negative id, a null vector or an
    * empty vector is ignored.
    */
   public final void insertPage(int pageId,Vector vItemCache){
        //数据结构
        if(pageId  <0 || vItemCache == null){
           return;
        }
        if(vItemCache.size() < 1 ){
           return;
        }
        int length       = vItemCache.size();
        //两个条件比较
        if(length > this.pageSize)  length = this.pageSize;
        //判断原来是否存在有
        if(this.indexOfPage(pageId) >=0 ){
            removePage(pageId);  
        }
        int i=0;
        //add 
        for(i=0;i<this.pageIds.size();i++){
           if(((Integer)pageIds.elementAt(i)).intValue() > pageId){
              break;
           }
        }
        int index =i;
        this.pageIds.insertElementAt(new Integer(pageId),index);
        this.pageLengths.insertElementAt(new Integer(length),index);
        this.pageStarts.insertElementAt(new Integer(this.items.size()),index);
        for(i=0;i<length;i++){
            this.items.addElement(vItemCache.elementAt(i));
        }
		
   }
   /**
    * Empties and then drops all four vectors; any later call that reads them throws
    * NullPointerException, so the list cannot be reused.
    */
   public final void clear(){
   	    this.items.removeAllElements();
   	    this.pageIds.removeAllElements();
   	    this.pageStarts.removeAllElements();
   	    this.pageLengths.removeAllElements();
   	    this.items      = null;
        this.pageIds    = null;
        this.pageStarts = null;
        this.pageLengths = null;
   }
	/**
	 * Replaces the shared progress form with a new one, sets intervalMs to 100, starts its timer
	 * and makes it the current display; any exception is swallowed.
	 */
	public static synchronized void showScreen(){
       try {
		   screen= null;
		   screen = new ProgressForm(null,null,Strings.progressTitle,false);
		   screen.setGaugeLabel("\n\n");
		   screen.intervalMs = 100;
		   screen.setStatusText(Strings.progressText 
												+","+Strings.progressTitle);
		   screen.startTimer();
		   Display.getDisplay(MainMIDlet.instance).setCurrent(screen);
                    } catch (Exception e) {
		}

	}
	/**
	 * Stops the form's timer and drops the reference; what the display shows is left unchanged.
	 */
	public static void hideScreen(){
                    if(PagedList.screen != null){
                      PagedList.screen.stopTimer();			
                      PagedList.screen = null;
                    }
	}
	/**
	 * Each element is cast to String, so a non-String item throws ClassCastException.
	 */
	public void concatItems(Vector vItemCache){
	    String str ="";
        for(int k=0;k<vItemCache.size();k++){
	    	str = str + (String)vItemCache.elementAt(k) + "  ";
	    }
	}
	/**
	 * Cancels and clears the task and the timer, skipping either one that is already null.
	 */
	public final void stopTimer(){
		if (pageTask != null) {
			pageTask.cancel();
			 pageTask = null;
        }
		if (timer != null) {
			 timer.cancel();
			 timer = null;
        }
	}
	
}
