import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Random;
import java.util.Scanner;

// Rejection-based stochastic simulation of a reaction network
class SUESSA{
	
   /**
    * M (species) and N (reactions) are read from standard input when the object is built, before
    * any array below is sized. The prompt in main must therefore come before new SUESSA().
    */
   Scanner sc = new Scanner(System.in);
   int M=sc.nextInt();
   int N=sc.nextInt();
   
   
   // to store the structural change for each species in each reaction 

   int a[][]=new int[M][N];  
   int up=0;
   double k[]=new double[N];			// to store the rate constant of each reaction 
   double sigma[]=new double[M];		// to store the sum of the upper bound propensities of the transitions in each species
   int conc[]=new int[M];				// to store the current concentration of species 
   int conc_L[]=new int[M];  // to store the lower bound of the concentration of species for which sigma H is valid	
   int conc_H[]=new int[M];  // to store the upper bound of the concentration of species for which sigma H is valid  
   double fluc;  
   int no_spec_per_reac[]= new int [N];		// to store the number of species per reaction
   int no_input_spec_per_reac[]= new int [N];
   int interacttran[]=new int[M];
   int alreadyused[]=new int[N];
   int spec_per_reac [][]=new int[N][]; 		// to store the index of species involved in each reaction 
   int input_spec_per_reac [][]=new int[N][];
   int change_input_conc[][]=new int[N][];
   int change_conc [][]=new int[N][]; 		// to store the change of each species in each reaction
 
   int lookuptable [][]= new int [M][];		// look up table connecting each species with the reactions assigned to it
   double pie [][]=new double[M][];
   double pie_H [][]=new double[M][];
   double pie_L [][]=new double[M][];
   double prop[]=new double[N];				// to store the propensity factor of all reactions 
   double totalprop=0;
   double deltotalprop=0;
   double delselector=0;
   double selector=0;
   int ival=0;
   int jval=0;
   double transitionfiretime,u;
   
   
   double totaltransitionfiringtime=0;
   Random rand = new Random();
	
   
   
   
   // function to find the bound value of species based on the fluctuation factor given 
   
   public void slow_update(int i){ 
	   
	   // Zero bounds make every pie_H of this species 0, so its reactions add nothing to sigma.
	   if (conc[i]<=0) {
		   
		   conc_L[i]=0; 
		   conc_H[i]=0 ; 
		   
	   }
	   else if (conc[i]<25) {
		   // Below 25 the window is a fixed ±4, floored at 0: conc 10 gives [6,14], conc 2 gives
		   // [0,6].
		   conc_H[i]=conc[i]+4;
		   if (conc[i]-4>0) 
			   conc_L[i]=conc[i]-4;
		   else 
			   conc_L[i]=0;
	   }
	   else {
		   // Otherwise the window is relative and truncated to int: conc 100 with fluc 0.1 gives
		   // [90,110].
		   conc_L[i]=(int) (conc[i]*(1-fluc)) ;
		   conc_H[i]=(int) (conc[i]*(1+fluc)) ;
		   
	   }
   }
	
	
   // function for firing the transition 
   
   public int firingtran
   (){
	   double tempselector=0;
	   double rnd;
	   
	   u=Math.random();
	
	   do {  rnd= totalprop*Math.random();
		
		// selector holds the prefix sum of sigma up to and including species ival, so a draw above
		// it can resume the search at ival+1 instead of rescanning from species 0.
		if(rnd>selector) {
		   // continue the prefix sum search from the previously selected species
		   for ( int i=ival+1;i<M;i++)
		   {
		    
		    
		    selector=selector+sigma[i];
		    if(selector>rnd)
		    {
		    
		     
		     tempselector=selector;
		     selector=selector-sigma[i];
		     ival=i;
		     break;
		    }
		   }
		   
		     // Within the chosen species, selector (now the prefix before ival) keeps growing by
		     // pie_H to pick the reaction index jval.
		     for ( int j=0;j<interacttran[ival];j++)
		         {
		          
		          selector=selector+ pie_H[ival][j];
		          if(selector>rnd)
		          {
		            jval=j;
		            
		            break;
		          }
		          
		         }
		     
		      // Restores selector to the prefix sum through ival, including sigma[ival], which the
		      // next call and updatedirectedgraph both rely on.
		      selector=tempselector;  
		   
		}

		else {selector=0;
		 for ( int i=0;i<M;i++)
		   {
		    
		    selector=selector+sigma[i];
		    if(selector>rnd)
		    {
		     tempselector=selector;
		     selector=selector-sigma[i];
		     ival=i;
		     break;
		    }
		   }
		 for ( int j=0;j<interacttran[ival];j++)
		         {
		          
		          selector=selector+ pie_H[ival][j];
		          if(selector>rnd)
		          {
		            jval=j;
		            
		            break;
		          }
		          
		         }
		 
		 selector=tempselector;  
	   
		}
	   
	   double h=rand.nextDouble();
	   // Squeeze test: pie_L is a lower bound on the exact propensity, so h <= pie_L/pie_H accepts
	   // without computing pie. When pie_L is 0 this test could not accept, so it is skipped.
	   if(pie_L[ival][jval]!=0){if(h<=(pie_L[ival][jval]/pie_H[ival][jval])) break;}

	   int tran=lookuptable[ival][jval];
	   pie[ival][jval]=conc[ival]*k[tran];
        
       for (int l=0;l<no_input_spec_per_reac[tran];l++) {
       	if(input_spec_per_reac[tran][l]!=ival) 
		   pie[ival][jval]=pie[ival][jval]*conc[ input_spec_per_reac[tran][l]];
       	if(input_spec_per_reac[tran][l]==ival && change_input_conc[tran][l]==-2) 
      		   pie[ival][jval]=pie[ival][jval]*(conc[ input_spec_per_reac[tran][l]]-1)*0.5;
       	if(input_spec_per_reac[tran][l]==ival && change_input_conc[tran][l]==-3) 
      		   pie[ival][jval]=pie[ival][jval]*(conc[input_spec_per_reac[tran][l]]-1)*(conc[ input_spec_per_reac[tran][l]]-2)/6;
       }
       // Exact test: with h uniform in [0,1), the candidate is kept with probability pie/pie_H,
       // and a zero propensity is always rejected.
       if(pie[ival][jval]!=0) {if(h<=(pie[ival][jval]/pie_H[ival][jval])) {
         break;}}
       else {
    	   // A zero propensity may mean that no reaction has enough of its inputs left. Then every
    	   // candidate would be rejected, so -1 tells the caller to stop.
    	   boolean canfire=false;
    	   for(int t=0;t<N;t++) {
    		   boolean enough=k[t]>0 && no_input_spec_per_reac[t]>0;
    		   for(int l=0;l<no_input_spec_per_reac[t];l++)
    			   enough=enough && conc[input_spec_per_reac[t][l]]>=-change_input_conc[t][l];
    		   canfire=canfire || enough;
    	   }
    	   if(!canfire) return -1;
       }
	  
       // u holds one uniform factor per candidate: the accepted one's is drawn at the start of
       // each call, and one more is added per rejected candidate. The caller reads it for the
       // time step.
       u=u*(Math.random());
       
	   }while(true);
	   return lookuptable[ival][jval];
   }
   
   
   // function for executing the chosen reaction 
   
   public void exec(int tran) {
   
	   int count=no_spec_per_reac[tran];
	   for(int i=0;i<count;i++) {
		int s=spec_per_reac[tran][i];
		conc[s]=(conc[s]+change_conc[tran][i]);
		// Counts are clamped at 0, so a reaction fired with too few molecules cannot leave a
		// negative population.
		if(conc[s]<0)
			conc[s]=0;	
		   }
   }
	
   
    
   // function for calculation the propensity 
   
   public void calcpropensity(){
	   
	   totalprop=0;
	   int k1=0;
	   
	   // initialising prop[i] to 1 
	   for(int i=0;i<N;i++){ 
		   
		   prop[i]=1; 
		   } 
	   
	   for(int i=0;i<M;i++)
		   interacttran[i]=0;
	   
 	   for(int i=0;i<N;i++)
		   alreadyused[i]=0;
 	   
	  for(int i=0;i<M;i++){
		   for(int j=0;j<N;j++){
			   // Each reaction is assigned to the lowest-index species that consumes it (negative
			   // entry). alreadyused stops a second assignment, so every reaction lies in exactly
			   // one species' list.
			   if(a[i][j]<0 && alreadyused[j]==0) {
				   interacttran[i]++;
				   alreadyused[j]=1;
			   }
		   }
	   }
	   
	   // Cleared so the second pass makes the same assignments, in the same order, as the counting
	   // pass, and lookuptable[i] fills exactly interacttran[i] slots.
	   for(int i=0;i<N;i++)
		   alreadyused[i]=0;
	 
	  
	   for(int i=0;i<M;i++)
		   lookuptable[i]=new int[interacttran[i]];  
	   for(int i=0;i<M;i++) {
   	    pie[i]=new double[interacttran[i]]; 
   	    pie_H[i]=new double[interacttran[i]];
   	    pie_L[i]=new double[interacttran[i]]; 
   		}
	  
	  for (int i=0;i<M;i++){
		  for(int j=0;j<N;j++){
			  
			 if(a[i][j]<0 && alreadyused[j]==0) {
				  
				  // the j'th reaction has the i'th species as input and is assigned to it
				  
				  lookuptable[i][k1++]=j;
				  alreadyused[j]=1;
				  
			  }
		  }
		  k1=0;
	  }
	  
	  // calculating the propensity and its bounds of every transition in the pie arrays
	  
	  for(int i=0;i<M;i++){
		  for(int j=0;j<interacttran[i];j++){
			int tran=lookuptable[i][j];
			pie[i][j]=conc[i]*prop[tran]*k[tran];
			pie_H[i][j]=conc_H[i]*prop[tran]*k[tran];
			pie_L[i][j]=conc_L[i]*prop[tran]*k[tran];
											
			// one species is already considered in propensity calculation
			
			for (int l=0;l<no_input_spec_per_reac[tran];l++) {
			
			if(input_spec_per_reac[tran][l]!=i) {
    		   pie[i][j]=pie[i][j]*conc[input_spec_per_reac[tran][l]];
    		   pie_H[i][j]=pie_H[i][j]*conc_H[input_spec_per_reac[tran][l]];
    		   pie_L[i][j]=pie_L[i][j]*conc_L[input_spec_per_reac[tran][l]];}
    	   if(input_spec_per_reac[tran][l]==i && change_input_conc[tran][l]==-2) {
          		   // A species consumed twice gives c*(c-1)/2 pairs, e.g. c=10 gives 10*9*0.5=45.
          		   pie[i][j]=pie[i][j]*(conc[ input_spec_per_reac[tran][l]]-1)*0.5;
          		   pie_H[i][j]=pie_H[i][j]*(conc_H[input_spec_per_reac[tran][l]]-1)*0.5;
          		   pie_L[i][j]=pie_L[i][j]*(conc_L[ input_spec_per_reac[tran][l]]-1)*0.5;}
    	   if(input_spec_per_reac[tran][l]==i && change_input_conc[tran][l]==-3) {
     		   // Three copies give c*(c-1)*(c-2)/6, e.g. c=5 gives 5*4*3/6=10.
     		   pie[i][j]=pie[i][j]*(conc[input_spec_per_reac[tran][l]]-1)*(conc[ input_spec_per_reac[tran][l]]-2)/6;
     		   pie_H[i][j]=pie_H[i][j]*(conc_H[input_spec_per_reac[tran][l]]-1)*(conc_H[ input_spec_per_reac[tran][l]]-2)/6;
     		   pie_L[i][j]=pie_L[i][j]*(conc_L[input_spec_per_reac[tran][l]]-1)*(conc_L[ input_spec_per_reac[tran][l]]-2)/6;}
			
			} 
		  }
	  }
	  
	  for(int i=0;i<M;i++)  
	 	   for(int j=0;j<interacttran[i];j++){
	 		// sigma is only added to here, so the sums are right only when sigma starts at zero,
	 		// as it does on the first call.
	 		sigma[i]=(sigma[i]+pie_H[i][j]);
	 	
	 	}
	  
	  for(int j=0;j<M;j++){
	   totalprop=(totalprop+sigma[j]);
	   }
	  
   }
   
   
   // function for updating the propensity
   
   public void updatedirectedgraph(int tran){
	   int count=no_spec_per_reac[tran];
	   for(int i=0;i<count;i++) {
		   int s=spec_per_reac[tran][i];
		  // Bounds are rebuilt when the count leaves [conc_L, conc_H], and every time it is zero.
		  if(conc[s]!=0 && (conc[s]<conc_L[s] || conc[s]>conc_H[s]) || conc[s]<=0) {
			  slow_update(s);      //slow update of the bounds  
			  up++;
			  // The new window of s changes the bounds of its own reactions and of every reaction
			  // that takes s as input, so the block below runs with s set to each species those are
			  // assigned to.
			  int changed=s;
			  for(s=0;s<M;s++) {
			  boolean uses=(s==changed);
			  for(int j=0;j<interacttran[s];j++)
				  for(int l=0;l<no_input_spec_per_reac[lookuptable[s][j]];l++)
					  uses=uses || input_spec_per_reac[lookuptable[s][j]][l]==changed;
			  if(!uses) continue;
			  // While sigma[s] is rebuilt, it is taken out of totalprop, and out of selector if s
			  // is at or before ival, then added back at the end, so both sums match the new
			  // bounds.
			  totalprop=(totalprop-sigma[s]);
			  
			  //now if ival*jval value selected by prefix sum is changed to ival*jval+1 due to update
			  //then selector should also be changed accordingly
			  
			  if(s<=ival)
			  selector=(selector-sigma[s]);
			  sigma[s]=0;
			  for(int j=0;j<interacttran[s];j++){
				   int trans=lookuptable[s][j];
				   // prop is 1 for every reaction, so leaving its factor out gives the same bounds
				   // as calcpropensity.
				   pie_L[s][j]=conc_L[s]*k[trans];
				   pie_H[s][j]=conc_H[s]*k[trans];
				   for (int l=0;l<no_input_spec_per_reac[trans];l++) {
						
						if(input_spec_per_reac[trans][l]!=s) {
			               pie_H[s][j]=pie_H[s][j]*conc_H[input_spec_per_reac[trans][l]];
			               pie_L[s][j]=pie_L[s][j]*conc_L[input_spec_per_reac[trans][l]];
						}
			           if(input_spec_per_reac[trans][l]==s && change_input_conc[trans][l]==-2) {
			               pie_H[s][j]=pie_H[s][j]*(conc_H[input_spec_per_reac[trans][l]]-1)*0.5;
			               pie_L[s][j]=pie_L[s][j]*(conc_L[input_spec_per_reac[trans][l]]-1)*0.5;
			           }
			            if(input_spec_per_reac[trans][l]==s && change_input_conc[trans][l]==-3) {
			          	   pie_H[s][j]=pie_H[s][j]*(conc_H[input_spec_per_reac[trans][l]]-1)*(conc_H[ input_spec_per_reac[trans][l]]-2)/6;
			          	   pie_L[s][j]=pie_L[s][j]*(conc_L[input_spec_per_reac[trans][l]]-1)*(conc_L[ input_spec_per_reac[trans][l]]-2)/6;
			      	   
			   }
				   }
				   
				   sigma[s]=(sigma[s]+pie_H[s][j]);
				  
				  
			   }
			  
			   totalprop=(totalprop+sigma[s]);
			   if(s<=ival)
			   selector=(selector+sigma[s]);
			  }
		  }
		   
	   }
   
   
	   
   }
  
   
   
   
   
   
   
   
   // Simulation step 
   
   
   
   public static void main(String[] args) {
      System.out.println(" Enter the values of the number of species and reactions " );
      
      SUESSA obj=new SUESSA();

      System.out.println("Reading File from Java code");
	   String fileName = "xyz.txt";
	   String fileName2= "k.txt";
	   String fileName3= "conc.txt";
	   String line = null;
	   
 	   int xp=0;
 	  int m=0;
	   try {
           // FileReader reads text files in the default encoding.
           FileReader fileReader = new FileReader(fileName);
           FileReader fileReader2 = new FileReader(fileName2);
           FileReader fileReader3 = new FileReader(fileName3);

           // Always wrap FileReader in BufferedReader.
           BufferedReader bufferedReader = new BufferedReader(fileReader);
           BufferedReader bufferedReader2 = new BufferedReader(fileReader2);
           BufferedReader bufferedReader3=new BufferedReader(fileReader3);
           
           	       		
     	   File file=new File("outputfile.csv");
           if(!file.exists()){
          	 file.createNewFile();
           }
           
           FileWriter fileWriter=new FileWriter(file.getAbsoluteFile());
           BufferedWriter bufferedWriter=new BufferedWriter(fileWriter);
       
	      // Each line of xyz.txt is one species row with at least N comma-separated integers. Only
	      // the first N are read, and more than M lines end in the catch below.
	      while((line = bufferedReader.readLine()) != null) {
	          String[] numbers = line.split(",");
	          
	       // Parse each element of the row into int and store it in the matrix
	          for(int k=0;k<obj.N;k++)
	          { 
	             int d = Integer.parseInt(numbers[k]);
	             obj.a[xp][m++]=d;
	            
	             }
	          ++xp;
	          
	          m=0;}
	      
	 
	   	   xp=0;
	   	   
	 	  // k.txt holds one rate constant per line, in reaction order.
	 	  while((line = bufferedReader2.readLine()) !=null) {
	 	      
	           	
                 double d = Double.parseDouble(line);
                 obj.k[xp++]=d;
            			  
	 	  }
	 	  
	   	 xp=0;
	   	 
	   	 int [] initial_conc=new int[obj.M];
	 	  // conc.txt holds one initial count per line, in species order, with surrounding spaces
	 	  // trimmed.
	 	  while((line = bufferedReader3.readLine()) !=null) {
	 	      
	          	
	              int d = Integer.parseInt(line.trim());
	              
	              initial_conc[xp++]=d;
	           			  
		 	  }
	
	 	 for(int k=0;k<obj.N;k++) { 
		   for (int l=0;l<obj.M;l++){ 
		    // Nonzero entries count every species the reaction changes, and negative ones also
		    // count as inputs.
		    if(obj.a[l][k]!=0) {
		     obj.no_spec_per_reac[k]++;
			}
		    
		    if(obj.a[l][k]<0) {
			     obj.no_input_spec_per_reac[k]++;
				}
		    
		   }
			  
		  }
		 
		 for(int k=0;k<obj.N;k++){
		  obj.spec_per_reac[k]=new int [obj.no_spec_per_reac[k]];
		  obj.change_conc[k]=new int[obj.no_spec_per_reac[k]];
		  obj.input_spec_per_reac[k]=new int [obj.no_input_spec_per_reac[k]];
		  obj.change_input_conc[k]=new int[obj.no_input_spec_per_reac[k]];
		 }
		 
		 for(int k=0;k<obj.N;k++){
		   int x=0,y=0;
		   for (int l=0;l<obj.M;l++) {
		    if(obj.a[l][k]!=0) {
		    	obj.spec_per_reac[k][x]=l;
		    	obj.change_conc[k][x]=obj.a[l][k];
		    	++x;}
		    if(obj.a[l][k]<0) {
		    	obj.input_spec_per_reac[k][y]=l;
		    	obj.change_input_conc[k][y]=obj.a[l][k];
		    	++y;}
		   }
		  }
	      int selectionvalue=1;
	      System.out.println("Input the fluctuation interval for species populations. For example 0.1 for 10%");
	      obj.fluc=obj.sc.nextDouble();
	      
	      
	      for(int i=0;i<obj.M;i++)
	    	   {
	    
	    	   obj.conc[i]=initial_conc[i];
	    	   obj.slow_update(i);
	    	   
	    	   }
      
	      obj.calcpropensity();
	      // Starting selector above totalprop forces the first firingtran call into the full scan
	      // from species 0.
	      obj.selector=obj.totalprop+1;
	     
          
	      System.out.println(" Enter total number of simulation steps");
	      int no_sim=obj.sc.nextInt(),n=0;
	      
	      System.out.println("If you want to write the output in file then, press 1 and if not then, press 0");
	      int writefile=obj.sc.nextInt();
	      
	      long start=0, endTime=0,Search_Time=0, Update_Time=0;
	     
	      if (writefile==1) {
	    	  System.out.println("Enter the number of simulation steps you want to be written in the file. Steps must be less than total no. of simulation steps ");
		      // This is the number of steps between writes. no_sim 1000 with 10 requested rows
		      // gives 100, and rows are written at n=100,200,...,1000. A request of 0 throws, and
		      // one above no_sim gives 0, so no row is written.
		      int no_sim_per_write=no_sim/obj.sc.nextInt();
		      int k=no_sim_per_write;
		      
		      bufferedWriter.write("time  ");
		      for (int i=0;i<obj.M;i++)
			      	bufferedWriter.write("species"+i+"  ");
		      bufferedWriter.write("\n");
		      start= System.currentTimeMillis();
		      
		      while(n<no_sim) {  // Run for the number of simulation steps given
		      	 long t0_Searching = System.currentTimeMillis();    
			      selectionvalue=obj.firingtran();
			      Search_Time = Search_Time + (System.currentTimeMillis() - t0_Searching); 
			      if(selectionvalue<0) break;   // no reaction can fire any more
		          // The step uses totalprop, the sum of the upper bounds, not of the exact
		          // propensities.
		          obj.transitionfiretime=-Math.log(obj.u)/obj.totalprop;
		          obj.exec(selectionvalue);
		          
		          long t0_Updating = System.currentTimeMillis();
		          obj.updatedirectedgraph(selectionvalue);
		          Update_Time = Update_Time + (System.currentTimeMillis() - t0_Updating);             
		                   
		            ++n;
		            obj.totaltransitionfiringtime=obj.totaltransitionfiringtime+obj.transitionfiretime;  
		       		if (n==k) { 
		       			k=k+no_sim_per_write;
		       			bufferedWriter.write(obj.totaltransitionfiringtime+"  ");
		       			for(int i=0;i<obj.M;i++){
		       			bufferedWriter.write(obj.conc[i]+",");
		       		    }
		       			bufferedWriter.write("\n");}
		      }
		    
		      endTime = System.currentTimeMillis(); 
		      
	      }
	      else {
	    	  start= System.currentTimeMillis();
		      while(n<no_sim) {  // Run for the number of simulation steps given
		      	 long t0_Searching = System.currentTimeMillis();    
			      selectionvalue=obj.firingtran();
			      Search_Time = Search_Time + (System.currentTimeMillis() - t0_Searching); 
			      if(selectionvalue<0) break;   // no reaction can fire any more
		          obj.transitionfiretime=-Math.log(obj.u)/obj.totalprop;
		          obj.exec(selectionvalue);
		          long t0_Updating = System.currentTimeMillis();
		          obj.updatedirectedgraph(selectionvalue);
		          Update_Time = Update_Time + (System.currentTimeMillis() - t0_Updating);             
		                   
		            ++n;
		            obj.totaltransitionfiringtime=obj.totaltransitionfiringtime+obj.transitionfiretime;  
		      }
		    
		      endTime = System.currentTimeMillis(); 
	    	  
	      }
	      
	      System.out.println();
	      
	      long simTime = endTime-start;
	     
	      obj.totalprop=0;
	      obj.deltotalprop=0;	
	      obj.delselector=0;
	      obj.selector=0;
	      obj.ival=0;
	      obj.jval=0;
	      System.out.println( " Search time " + Search_Time + "ms");
	      System.out.println( " Update time " + Update_Time + "ms");
	      System.out.println ( " Total simulation time " + simTime+"ms");
	      
	    	       
	       
	     
	      
 	   
 	   bufferedWriter.close();
 	   bufferedReader.close();
 	   bufferedReader2.close();
 	   bufferedReader3.close();
       }
    
	        	catch(Exception e) {
	            System.out.println("Error while reading file line by line:" + e.getMessage());                      
	        }

	      
   }
   
}
