[playlist]
NumberOfEntries=2
File1=http://localhost:8765/song.wav
Title1=Stand-in Song One
File2=http://localhost:8765/stream
Title2=Stand-in Radio
Version=2
