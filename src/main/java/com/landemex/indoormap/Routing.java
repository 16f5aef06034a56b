/*
 * Finds shortest paths over an indoor route network and turns them into drawable paths for one
 * floor. initRoute builds a directed adjacency list from the routes. For each leg, compute_routing
 * snaps the start and end points to nearby routes, runs Dijkstra from the snapped start node, and
 * appends the node sequence to that leg's slot in the static routing_node_paths. The static
 * per-leg arrays are shared by all instances, so the caller must allocate them, and fill each path
 * slot with a list, before routing; initRoute must also run first. get_leg_route_path and
 * get_route_path later read these arrays back to build the paths.
 */
package com.landemex.indoormap;

import android.graphics.Path;
import android.graphics.PointF;

import com.landemex.indoormap.result.RoutingItem;

import java.util.ArrayList;
import java.util.List;

class Routing {
	/**
	 * Indexed by node number minus one, since the node numbers held in routes start at 1.
	 */
	HeadNode[] headNodes;
	List<WayPoint> wayPoints;
	int nodeNum;
	List<Route> routes;
	/**
	 * When non-empty, it is checked with contains against each route type's decimal string in
	 * initRoute.
	 */
	private String filter = "";
	
	/**
	 * One node list per leg index, appended to by save_route_path and never cleared here.
	 */
	static List[] routing_node_paths;
	
	/**
	 * sps and eps hold each leg's raw start and end points; fps and tps hold their projections
	 * onto the snapped start and end routes.
	 */
	static PointF[] sps,eps,fps,tps;
	static Route[] froutes,troutes;
	static byte[] sfloors,tfloors;

	public List<Integer> spaceLinks;
	/**
	 * When non-empty, these route indices restrict start (slinks) or end (elinks) snapping to
	 * those routes only.
	 */
	int[] slinks,elinks;
	
	void setWayPoints(List<WayPoint> pts){
		this.wayPoints=pts;	
	}
	
	Routing(List<Route> routes,int nodeNum,String filter){
		this.routes=routes;
		this.nodeNum=nodeNum;
		this.filter=filter;
		System.out.println("size:"+routes.size());
		
		for(Route r:routes){
			System.out.println(r);
		}
	}
	
	/**
	 * One directed edge in an adjacency list; adjvex is the 0-based target node.
	 */
	class Node{
	    int adjvex;    //邻接点编号 
	    int weight;    //权值 
	    Node next;    //邻接表的引用
	}
	
	/**
	 * A node's list head plus Dijkstra scratch state; distance, parent (0-based, -1 for none) and
	 * isKnown are reset on every Dijkstra call.
	 */
	class HeadNode{
		int inDegree;
        int distance;
        int parent;
        boolean isKnown;
        Node link;
	}
	
	//初始化Route 存所有路线信息
	void initRoute(){
		headNodes=new HeadNode[nodeNum];
		for(int i=0;i<nodeNum;i++){
			headNodes[i]=new HeadNode();
			headNodes[i].inDegree=0;
			headNodes[i].link=null;
		}
		for(int j=0;j<routes.size();j++){
			Route route=routes.get(j);
			int begin=route.fnode;
			int end=route.tnode;
			int weight=route.length;
			
			// Links in spaceLinks cost 30% of their length, truncated: a length of 25 becomes 7.
			if(spaceLinks!=null&&spaceLinks.contains(route.index)){
				weight =(int)(weight*0.3);
			}
			// Only type 9 keeps its length-based weight. Any other type gets 9999999, lowered to
			// 9999 when a non-empty filter lacks the type's digits; for example, type 3 with
			// filter "9" weighs 9999.
			if(route.type!=9){
				weight =9999999;
				if(filter!=null&&!filter.equals("")&&!filter.contains(route.type+"")){
					weight =9999;
				}
			}

			// oneway 2 adds edges both ways, 0 adds only fnode to tnode, and 1 adds only tnode to
			// fnode; any other value adds no edge. Each new edge is pushed onto the head of its
			// list.
			if(route.oneway==2){
				Node node = new Node();
				node.adjvex=end-1;
				node.weight=weight;
				headNodes[end-1].inDegree++;
				node.next=headNodes[begin-1].link;
				headNodes[begin-1].link=node;
				
				node = new Node();
				node.adjvex=begin-1;
				node.weight=weight;
				node.next=headNodes[end-1].link;
				headNodes[end-1].link=node;
			}else if(route.oneway==0){
				Node node = new Node();
				node.adjvex=end-1;
				node.weight=weight;
				headNodes[end-1].inDegree++;
				node.next=headNodes[begin-1].link;
				headNodes[begin-1].link=node;
			}else if(route.oneway==1){
				Node node = new Node();
				node.adjvex=begin-1;
				node.weight=weight;
				headNodes[begin-1].inDegree++;
				node.next=headNodes[end-1].link;
				headNodes[end-1].link=node;
			}
		}
	}
	
	//计算Routing
	//首先根据移动设备的起点坐标和终点坐标 找到 最接近的Routing
	//记录 起点相应Routing fps[]和终点相应Routing的 tps[] 
	//然后根据fps[] 和 tps[] 到 routes 中找对应的routing
	void compute_routing(int index,float px1,float py1,float px2,float py2,byte f1,byte f2){		
		// Each leg is stored at its own index, so every static array must be longer than index.
		sps[index]=new PointF(px1,py1);
		eps[index]=new PointF(px2,py2);
		sfloors[index]=f1;
		tfloors[index]=f2;
		
		if(slinks==null||slinks.length==0){
			froutes[index]=findRoute(index, sps[index],f1,true);
		}else{
			// Among routes whose index appears in slinks, keeps the one with the smallest
			// distanceToSegment; the inner break stops at the first matching id.
			Route pdRoute=null;
			double pd=Double.MAX_VALUE;
			for(Route route:routes){
				for(int lid:slinks){
					if(route.index==lid){
						GeoPoint gp1=route.geometry.get(0);
						GeoPoint gp2=route.geometry.get(1);
						double npd=MapUtils.distanceToSegment(px2, py2, gp1.x, gp1.y, gp2.x, gp2.y);
						if(npd<pd){
							pd=npd;pdRoute=route;
						}
						break;
					}
				}
			}
			
			// With no route matching slinks, it falls back to the nearest route on the start
			// floor.
			if(pdRoute==null){
				froutes[index]=findRoute(index, sps[index],f1,true);
			}else{
				GeoPoint gp1=pdRoute.geometry.get(0);
				GeoPoint gp2=pdRoute.geometry.get(1);
				
				froutes[index]=pdRoute;
				fps[index]=MapUtils.nearestPointOnSegment(px1, py1,gp1.x, gp1.y, gp2.x, gp2.y);
			}
		}

		
		// The same selection is made for the end, using elinks and writing tps.
		if(elinks==null||elinks.length==0){
			troutes[index]=findRoute(index, eps[index],f2,false);
		}else{
			Route pdRoute=null;
			double pd=Double.MAX_VALUE;
			for(Route route:routes){
				for(int lid:elinks){
					if(route.index==lid){
						GeoPoint gp1=route.geometry.get(0);
						GeoPoint gp2=route.geometry.get(1);
						double npd=MapUtils.distanceToSegment(px1, py1, gp1.x, gp1.y, gp2.x, gp2.y);
						if(npd<pd){
							pd=npd;pdRoute=route;
						}
						break;
					}
				}
			}
			
			if(pdRoute==null){
				troutes[index]=findRoute(index, eps[index],f2,false);
			}else{
				GeoPoint gp1=pdRoute.geometry.get(0);
				GeoPoint gp2=pdRoute.geometry.get(1);
				
				troutes[index]=pdRoute;
				tps[index]=MapUtils.nearestPointOnSegment(px2, py2,gp1.x, gp1.y, gp2.x, gp2.y);
			}
		}
		
		// Each snapped route gives the endpoint nearer its raw point as the graph node for
		// Dijkstra.
		int snode=nearestNode(sps[index],froutes[index]);
		int enode=nearestNode(eps[index],troutes[index]);
		
		compute_routing(index, snode, enode);
	}
	
	/**
	 * Compares squared distances to the first two geometry points, and a tie returns tnode. For
	 * example, p=(0,0) with points (3,4) and (6,8) gives 25 < 100, so fnode is returned.
	 */
	int nearestNode(PointF p,Route r){
		GeoPoint p1=r.geometry.get(0);
		GeoPoint p2=r.geometry.get(1);
		
		float a1=p1.x-p.x;
		float b1=p1.y-p.y;
		float a2=p2.x-p.x;
		float b2=p2.y-p.y;
		
		if((a1*a1+b1*b1)<(a2*a2+b2*b2)){
			return r.fnode;
		}else{
			return r.tnode;
		}
	}
	
	/**
	 * Only routes starting and ending on the given floor are candidates; the smallest
	 * distanceToSegment wins. When none qualifies, routes.get(0) is returned. As a side effect, it
	 * writes nearestPointOnSegment for the winner into fps (fromStart) or tps (otherwise).
	 */
	Route findRoute(int index,PointF gp,int floor,boolean fromStart){
		double fpd=Double.MAX_VALUE;
		int ri=0;
		for(int i=0,count=routes.size();i<count;i++){
			Route route=routes.get(i);
			if(route.fromFloor==route.toFloor&&route.fromFloor==floor){
			double fld=0;
			
			GeoPoint gp1=route.geometry.get(0);
			GeoPoint gp2=route.geometry.get(1);
			
			fld=MapUtils.distanceToSegment(gp.x, gp.y, gp1.x, gp1.y, gp2.x, gp2.y);
			if(fld<fpd){
				fpd=fld;
				ri=i;
				
				
				if(fromStart){
					fps[index]=MapUtils.nearestPointOnSegment(gp.x, gp.y,gp1.x, gp1.y, gp2.x, gp2.y);					
				}else{
					tps[index]=MapUtils.nearestPointOnSegment(gp.x, gp.y,gp1.x, gp1.y, gp2.x, gp2.y);
				}
			}
			}
		}	
		
		return routes.get(ri);
	}
	
	/**
	 * A linear scan, so duplicate entries in links make no difference.
	 */
	boolean routeInLinks(int ri,int[] links){
		for(int i:links){
			if(ri==i){
				return true;
			}
		}		
		return false;
	}

	private int start_node;
	private int to_node;
	
	/**
	 * Dijkstra fills parent links from startNode, then the chain ending at endNode is added to the
	 * leg's existing list.
	 */
	void compute_routing(int index,int startNode,int endNode){
		this.start_node=startNode;
		this.to_node=endNode;
		
		Dijkstra(start_node);
		save_route_path(index, to_node);
	}
	
	/**
	 * Walks parent links back to the start node, then appends on the way out, so the list runs
	 * start to end. Parent holds a 0-based index, hence the +1; the -1 parent of the start node,
	 * or of a node it can't reach, ends the recursion.
	 */
	void save_route_path(int index,int end){		
		if(headNodes[end-1].parent==-1){
			routing_node_paths[index].add(end);	
		}else if(end!=0){
			save_route_path(index, headNodes[end-1].parent+1);
			routing_node_paths[index].add(end);	
		}
	}
	
	/**
	 * points, icons and nextFloor are parallel lists, with one entry per floor change that leaves
	 * the drawn floor.
	 */
	public class RoutingData{ //后面为阻隔层 和 阻隔层下一层
		Path path;
		List<GeoPoint> points=new ArrayList<GeoPoint>();
		List<String> icons=new ArrayList<String>();
		List<Integer> nextFloor=new ArrayList<Integer>();
	}
	
	/**
	 * For each leg and each consecutive node pair, emits the start point of the edge as traversed,
	 * with its floor. The last node of a path gets no item of its own, and pairs with no matching
	 * route are skipped.
	 */
	public List<RoutingItem> getRoutingData(){
		List<RoutingItem> lirs=new ArrayList<RoutingItem>();
		
		for(int j=0;j<routing_node_paths.length;j++){
		List<Integer> routing_node_path=routing_node_paths[j];
		int count=routing_node_path.size();		
		for(int i=1;i<count;i++){
			int fn=routing_node_path.get(i-1);
			int tn=routing_node_path.get(i);
			Route r=get_route(fn, tn);
			
			if(r!=null){
				GeoPoint gp=r.geometry.get(0);
				RoutingItem ri=new RoutingItem(gp.x,gp.y,r.fromFloor);
				lirs.add(ri);
			}			
		}
		}
		return lirs;
	}
	

	
	/**
	 * Returns null when a path has fewer than two nodes; for example, an unreachable end leaves
	 * only the end node.
	 */
	RoutingData get_leg_route_path(int index,int floor){
		PointF fp=fps[index];
		PointF tp=tps[index];
		
		List<Integer> routing_node_path=routing_node_paths[index];
		byte sfloor=sfloors[index];
		byte tfloor=tfloors[index];

		RoutingData rd=new RoutingData();
		ArrayList<ArrayList<GeoPoint>> pointss=new ArrayList<ArrayList<GeoPoint>>();
		pointss.add(new ArrayList<GeoPoint>());
		
		int count=routing_node_path.size();
		if(count<2){
			return null;
		}
		
		// Marks each floor change that starts on this floor with its start point, "down" when
		// going to a lower floor number or "up" otherwise, and its target floor.
		for(int i=1;i<count;i++){
			int fn=routing_node_path.get(i-1);
			int tn=routing_node_path.get(i);
			Route r=get_route(fn, tn);

			if(r!=null){
				if(r.fromFloor==floor){
					if(!(r.fromFloor==r.toFloor)){
						rd.points.add(r.geometry.get(0));
						rd.icons.add(r.fromFloor>r.toFloor?"down":"up");
						rd.nextFloor.add(r.toFloor);
					}
				}
			}			
		}
		
		// Draws from the raw start to its projection fp. The first edge's start node is added only
		// when that edge is not the snapped start route, since otherwise fp already lies on it.
		if(sfloor==floor){
			pointss.get(pointss.size()-1).add(new GeoPoint((int)sps[index].x,(int)sps[index].y));//加起点 follow
			pointss.get(pointss.size()-1).add(new GeoPoint((int)fp.x,(int)fp.y));										
			int fn=routing_node_path.get(0);
			int tn=routing_node_path.get(1);
			Route r=get_route(fn, tn);
			if(!((froutes[index].fnode==fn&&froutes[index].tnode==tn)
					||(froutes[index].tnode==fn&&froutes[index].fnode==tn))){
				pointss.get(pointss.size()-1).add(r.geometry.get(0));//加起点 follow
			}
			pointss.get(pointss.size()-1).add(r.geometry.get(1));										
		}
		
		// Starts at 2 because the first edge was handled above. Edges lying on this floor add both
		// endpoints, and any floor-changing edge opens a new sub-list, so the drawn line breaks
		// there; path [3,7,5,9] with 7→5 changing floor gives two sub-lists.
		for(int i=2;i<count;i++){
			int fn=routing_node_path.get(i-1);
			int tn=routing_node_path.get(i);
			Route r=get_route(fn, tn);

			if(r!=null){
				if(r.fromFloor==floor&&r.toFloor==floor){
					pointss.get(pointss.size()-1).add(r.geometry.get(0));
					pointss.get(pointss.size()-1).add(r.geometry.get(1));
				}
				
				if(!(r.toFloor==r.fromFloor)){
					pointss.add(new ArrayList<GeoPoint>());
				}				
			}
		}
		
		// If the last edge is the snapped end route, its end node is removed so the line stops at
		// tp and then runs to the raw end point.
		if(tfloor==floor){
			int lastIndex=routing_node_path.size()-1;
			int fn=routing_node_path.get(lastIndex-1);
			int tn=routing_node_path.get(lastIndex);
			if((troutes[index].fnode==fn&&troutes[index].tnode==tn)
					||(troutes[index].tnode==fn&&troutes[index].fnode==tn)){
				pointss.get(pointss.size()-1).remove(pointss.get(pointss.size()-1).size()-1);//移除终点 follow
			}
						
			pointss.get(pointss.size()-1).add(new GeoPoint((int)tp.x,(int)tp.y));
			pointss.get(pointss.size()-1).add(new GeoPoint((int)eps[index].x,(int)eps[index].y));											
		}
			
		
		if(pointss.size()==0){
			return null;
		}else{			
			rd.path=MapUtils.buildPath(pointss);
		}
		
		return rd;
	}
	
	/**
	 * Merges every leg's path on the floor. icons, points and nextFloor come only from the first
	 * leg that yields a path; later legs add only geometry. Returns null when no leg draws
	 * anything.
	 */
	RoutingData get_route_path(int floor){
		RoutingData rd=new RoutingData();
				
		for(int i=0;i<routing_node_paths.length;i++){
			RoutingData r=get_leg_route_path(i,floor);
			if(r!=null&&r.path!=null){
				if(rd.path==null){
					rd.path=r.path;
					rd.icons=r.icons;
					rd.nextFloor=r.nextFloor;
					rd.points=r.points;
				}else{
					rd.path.addPath(r.path);
				}		
			}
			
		}

		if(rd.path==null){
			return null;
		}
		return rd;
	}
	
	//顺序
	Route get_route(int fnode,int tnode){
		int count=routes.size();
		final Route rr=new Route();
		for(int i=0;i<count;i++){
			Route route=routes.get(i);
			if(fnode==route.fnode&&tnode ==route.tnode){
				final GeoLine line=new GeoLine();
				line.add(route.geometry.get(0));
				line.add(route.geometry.get(1));
				
				rr.geometry=line;
				rr.fromFloor=route.fromFloor;
				rr.toFloor=route.toFloor;
				return rr;
			}else if(tnode ==route.fnode&&fnode==route.tnode){
				final GeoLine line=new GeoLine();
				line.add(route.geometry.get(1));
				line.add(route.geometry.get(0));
				
				rr.geometry=line;
				rr.fromFloor=route.toFloor;
				rr.toFloor=route.fromFloor;
				return rr;
			}
		}	
		return null;
	}
	
	/**
	 * Returns the weight of the edge from begin to end, both 1-based. The first match in the list,
	 * which is the most recently added edge, wins; it returns 0 when there is no such edge.
	 */
	int getWeight(int begin,int end){
		Node p=headNodes[begin-1].link;
		while(p!=null&&p.adjvex+1!=end){
			p=p.next;
		}
		if(p==null){
			return 0;
		}
		return p.weight;
	}

	/**
	 * A plain O(n²) Dijkstra. Each round takes the unknown node with the least distance, with ties
	 * going to the lowest index, marks it known and relaxes its edges. It stops only once every
	 * node, unreachable ones included, is known.
	 */
	void Dijkstra(int start){
		for(int i=0;i<nodeNum;i++){            
            headNodes[i].distance=Integer.MAX_VALUE;   
            headNodes[i].isKnown=false;
            headNodes[i].parent=-1;
	 	}
		
		headNodes[start-1].distance=0;
		headNodes[start-1].parent=-1;
		while(true){
			boolean flag=true;
	 		for(int k=0;k<nodeNum;k++){
				if(headNodes[k].isKnown==false){
					flag=false;
					break;
				}
			}
	 		
			if(flag){	break;	}
			
			
			int minN=-1;	 
			for(int i=0;i<nodeNum;i++){	 
	 		    if(headNodes[i].isKnown==false){	 
					if(minN==-1){	 
						minN=i;	 
					}else{ 	 
	 				    if(headNodes[minN].distance>headNodes[i].distance){	 
							 minN=i;	 
						}	 
	 				}	 
			    }	 
			} 	 
			
			headNodes[minN].isKnown=true;
			for(Node p=headNodes[minN].link;p!=null;p=p.next){
	 		    int begin=minN+1;
				int end=p.adjvex+1;
				int weight=p.weight;
				
				// The MAX_VALUE check stops unreachable nodes from relaxing their neighbours,
				// which would overflow the int sum. The parent is stored 0-based.
				if(headNodes[minN].distance!=Integer.MAX_VALUE&&headNodes[minN].distance+weight<headNodes[end-1].distance){
					headNodes[end-1].distance=headNodes[minN].distance+weight;
					headNodes[end-1].parent=minN;						
				}			
	 		}	
		}
	}
}
