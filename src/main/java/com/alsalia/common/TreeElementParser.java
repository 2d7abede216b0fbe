/*
 * Turns a flat department list into ordered tree rows: each department row, titled with its online
 * and total member counts, is followed directly by rows for its own members. The recursive scans
 * behind levels and counts return their results through the static fields templevel,
 * tempdeptUserCount and tempdeptOnlineCount, so each scan must start from reset values.
 */
package com.alsalia.common;

import java.util.ArrayList;
import java.util.List;

public class TreeElementParser {

    private static final int TREE_ELEMENT_ATTRIBUTE_NUM = 7;
    private static final String TAG = "TreeElementParser";
    public static int templevel=1;

    
    /**
     * Adds one to templevel for each step from pid up to 0. With departments 3→2→1→0 and templevel
     * starting at 1, getLevel(2) ends at 3. An unknown pid still counts one step.
     */
    public static void getLevel(int pid,List<DeptInfo> deptList)
    {
   	  	
		if(pid!=0)
		{
			 templevel++;
			for(DeptInfo dept:deptList)
			{		
				if(dept.getmId()==pid)
				{ 
					getLevel(dept.getmPid(),deptList);
				}
			}
		}    	
    }
    public static int tempdeptUserCount=0;
    public static int tempdeptOnlineCount=0;
   

    
    /**
     * Totals the members of department xid and, by recursing into every department whose parent is
     * xid, the members of all its descendants. A member counts as online when its computer or
     * phone state is 1.
     */
    public static void getOnlie(int xid,List<DeptInfo> deptList)
    {
    	for(DeptInfo dept:deptList)
		{		
			if(dept.getmId()==xid)
			{ 
				List<UserInfo> tempUserInfoList=dept.getDeptMemb();
				for(UserInfo user:tempUserInfoList)
				{
					tempdeptUserCount++;
					if(user.getmUstateCmp()==1||user.getmUstatePhone()==1)
					{
						tempdeptOnlineCount++;
					}
				}
			}
			if(dept.getmPid()==xid)
			{ 
				getOnlie(dept.getmId(),deptList);
			}
		}
    }    
    
    public static List<TreeElement> getTreeElements(List<DeptInfo> deptList)
    {
        int deptNum=deptList.size();
        List<TreeElement> treeElements=new ArrayList<TreeElement>();
        for (int i=0;i<deptNum;i++) {

            TreeElement element=new TreeElement();
            element.setId(deptList.get(i).getmId()+"");
            if(deptList.get(i).getmPid()==0)
            {
            	element.setLevel(1);
            }
            else
            {
            	templevel=1;
            	getLevel(deptList.get(i).getmPid(),deptList);
            	element.setLevel(templevel);
            }
            tempdeptUserCount=0;
            tempdeptOnlineCount=0;
            getOnlie(deptList.get(i).getmId(),deptList);
            int groupNum=tempdeptUserCount;
            int groupOnlineNum=tempdeptOnlineCount;
            // A department with 5 members at or below it, 2 of them online, gets the title
            // name(2/5).
            element.setTitle(deptList.get(i).getmDeptName()+"("+groupOnlineNum+"/"+groupNum+")");
            
            if(deptList.get(i).getmPid()==0){
                element.setFold(false);
                element.setHasParent(false);
                element.setParentId(0+"");
            }else{
                element.setFold(false);
                element.setHasParent(true);
                element.setParentId(deptList.get(i).getmPid()+"");
            }
            element.setHasChild(true);
            List<UserInfo> tempUserInfoList=deptList.get(i).getDeptMemb();
            element.setDeptUserInfoList(tempUserInfoList);
            treeElements.add(element);
            // Member rows sit one level below their department and take its id as their parent.
            // Department rows are marked as having children even when they have no members.
            for (int j = 0; j < tempUserInfoList.size(); j++) {
                TreeElement elementChild=new TreeElement();
                elementChild.setId(tempUserInfoList.get(j).getmUserId()+"");
                elementChild.setLevel(element.getLevel()+1);
                elementChild.setTitle(tempUserInfoList.get(j).getmName());
                elementChild.setFold(false);
                elementChild.setHasParent(true);
                elementChild.setParentId(element.getId());
                elementChild.setHasChild(false);
                elementChild.setUserInfo(tempUserInfoList.get(j));
                treeElements.add(elementChild);
            }
        }
        return treeElements;
    }
    

    

    /**
     * Counts levels upward from beginLevel, adding one for each parent step found by linear
     * search; setting i to the list size ends that search. A missing parent still adds one before
     * the loop stops.
     */
    static int howLevel(List<DeptInfo> deptList,int beginLevel,DeptInfo deptInfo)
    {
    	int level=beginLevel;
    	DeptInfo temDeptInfo=deptInfo;
    	while(temDeptInfo.getmPid()!=0)//向上遍历获取当前部门层次
		{
    		DeptInfo child=temDeptInfo;
    		for(int i=0;i<deptList.size();i++)
    		{
    			if(deptList.get(i).getmId()==temDeptInfo.getmPid())
    			{
    				temDeptInfo=deptList.get(i);
    				i=deptList.size();
    			}
    		}
    		level=level+1;
    		// 上级不在列表里（例如只读到一部分）：数到这一级为止
    		if(temDeptInfo==child)
    			break;
		}
    	return level;
    }
 }
